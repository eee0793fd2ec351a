/*
 * Shows the track-info dialog for an item using only its title and description, after removing the
 * progress dialog and clearing the pending metadata request.
 */
package net.mivorio.dev710560.app826776;

final class Audio358429BlankTrackInfoRunnable implements Runnable {
    final Audio358429 audio;
    final AudioItem item;

    Audio358429BlankTrackInfoRunnable(Audio358429 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same end state as a null track in Audio358429ShowTrackInfoCallback.
        audio.removeDialog(Audio358429.DIALOG_PROGRESS_GETTING_TRACK_INFO);
        audio.metadataTask = null;
        audio.gettingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Resetting the scroll to 0 opens the dialog at the top, not where an earlier track's text
        // was left scrolled.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio358429.DIALOG_SCROLLABLE_MESSAGE);
    }
}
