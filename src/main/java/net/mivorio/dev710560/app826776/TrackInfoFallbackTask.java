/*
 * Shows the track info dialog using only the item's own title and description, after clearing the
 * progress dialog and stopping the time blink and refresh spinner.
 */
package net.mivorio.dev710560.app826776;

/**
 * Runnable that shows the track info dialog with only the item's title and description.
 */
final class TrackInfoFallbackTask implements Runnable {

    final Audio358433 owner;
    final AudioItem item;

    TrackInfoFallbackTask(Audio358433 enclosing, AudioItem trackItemToGet) {
        owner = enclosing;
        item = trackItemToGet;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTimeBlink();
        owner.hideRefreshSpinner();
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values left in the owner from an
        // earlier track are not shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
