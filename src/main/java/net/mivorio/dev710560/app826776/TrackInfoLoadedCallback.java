/*
 * Clears dialog 3, stops the time blink and fills the owner's track-info fields from the item and
 * the fetched TrackInfo. It then marks the owner as showing track info, hides the refresh spinner
 * and opens dialog 2.
 */
package net.mivorio.dev710560.app826776;

/**
 * Callback that shows the track info dialog once the track info has been fetched.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio358433 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio358433 enclosing, AudioItem trackItemToGet) {
        owner = enclosing;
        item = trackItemToGet;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopTimeBlink();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo gives empty strings, never null, so the dialog still opens with just
        // the title and description.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.hideRefreshSpinner();
        owner.showDialog(2);
    }
}
