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
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dropping the progress dialog and the timer first stops the fallback task from showing a
        // second info dialog.
        owner.removeDialog(3);
        owner.cancelTrackInfoTimer();
        // Title and description always come from the item. Only artist, album and year come from
        // the fetched info.
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            // No track info, so blank out artist/album/year
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setTrackInfoAmazonLink();
        owner.showingTrackInfo = true;
        owner.pausePlaybackForTrackInfo();
        // All fields are set before dialog 2 is shown, because the dialog is built from them.
        owner.showDialog(2);
    }
}
