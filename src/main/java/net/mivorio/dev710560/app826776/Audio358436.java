/*
 * Binds the Audio358429 base screen to one track set through fixed resource ids, file names and a
 * folder path, and forwards every playlist hook to static methods of Audio358436_PlaylistManager.
 * Four nested helpers carry the track info flow for this screen. One is a metadata listener that
 * records bad page text or hands a result to showTrackInfo. One is a callback that fills the
 * activity's track info fields from a lookup result. One is a runnable that fills those fields
 * with blanks. The last is a runnable that closes the progress dialog and shows a toast. Each
 * helper holds the activity and, where it needs one, the item it was made for.
 */
package net.mivorio.dev710560.app826776;

import android.content.Intent;
import android.widget.Toast;

/**
 * The Audio358429 screen with its own title and tracks, which its own playlist manager
 * (Audio358436_PlaylistManager) expands, saves and loads.
 */
public class Audio358436 extends Audio358429
{
    @Override protected int getTitleResId() { return R.string.Audio358436_activity_title; }
    @Override protected int getTrackFilesResId() { return R.array.Audio358436_track_files; }
    @Override protected int getTrackTitlesResId() { return R.array.Audio358436_track_titles; }
    @Override protected int getTrackDescriptionsResId() { return R.array.Audio358436_track_descriptions; }
    @Override protected int getTrackTypesResId() { return R.array.Audio358436_track_types; }
    @Override protected String getPlaylistFileName() { return "Audio358436_playlist.json"; }
    @Override protected String getCacheFileName() { return "Audio358436_cache.dat"; }
    @Override protected String getAudioFolder() { return "Audio358436/playlist_826776_710560_358436"; }
    @Override protected Class<?> getPlaylistManagerClass() { return Audio358436_PlaylistManager.class; }
    @Override protected String getPlaylistManagerPrefix() { return Audio358436_PlaylistManager.getPrefix(); }
    @Override protected Playlist getManagerPlaylist() { return Audio358436_PlaylistManager.getCurrentPlaylist(); }
    @Override protected void setManagerPlaylist(Playlist playlist) { Audio358436_PlaylistManager.setCurrentPlaylist(playlist); }
    @Override protected boolean isManagerLoadingOrExpanding() { return Audio358436_PlaylistManager.isLoadingOrExpanding(this); }
    @Override protected boolean isManagerExpanding() { return Audio358436_PlaylistManager.isExpanding(this); }
    @Override protected boolean isManagerSavingOrExpanding() { return Audio358436_PlaylistManager.isSavingOrExpanding(this); }
    @Override protected PlaylistStatus readManagerStatus() { return Audio358436_PlaylistManager.getStatus(this); }
    /**
     * The file name arrives as a parameter and is passed through unchanged, rather than being read
     * from getPlaylistFileName() here.
     */
    @Override protected Intent createManagerLoadIntent(String fileName) { return Audio358436_PlaylistManager.createLoadIntent(this, fileName); }

    /**
     * A listener for one metadata fetch, bound to the activity and the item it was made for, so a
     * result is shown for that item rather than for any item selected later.
     */
    static final class StreamInfoListener implements MetadataFetchTask.Listener {
        final Audio358436 outer;
        final AudioItem item;

        StreamInfoListener(Audio358436 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * Only NOT_STATUS_PAGE and SHORT_STATUS record the error text; all other codes are ignored.
         */
        @Override
        public final void onError(String error, int code) {
            switch (code) {
                case MetadataFetchTask.NOT_STATUS_PAGE:
                case MetadataFetchTask.SHORT_STATUS:
                    outer.lastBadHtml = error;
                    break;
            }
        }

        @Override
        public final void onResult(TrackMetadata trackInfo) {
            outer.showTrackInfo(item, trackInfo);
        }
    }

    static final class ShowTrackInfoCallback implements TrackInfoCallback {
        final Audio358436 outer;
        final AudioItem item;

        ShowTrackInfoCallback(Audio358436 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog is closed before the track fields are filled and the track info
            // dialog is shown.
            outer.removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
            // The finished lookup and its item are cleared from the activity before the fields are
            // rewritten.
            outer.metadataTask = null;
            outer.gettingTrackInfoItem = null;
            outer.trackInfoTitle = item.title;
            // A null result blanks artist, album and year, so nothing from an earlier track stays
            // in the dialog.
            if (trackInfo != null) {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            // The shoutcast field is cleared in both branches. Title and description always come
            // from the item, not the lookup. Scroll goes back to 0 so the dialog opens at the top.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.showDialog(DIALOG_SCROLLABLE_MESSAGE);
        }
    }

    /**
     * The runnable form of the no-info path, bound to the activity and the item whose title and
     * description it shows.
     */
    static final class BlankTrackInfoRunnable implements Runnable {
        final Audio358436 outer;
        final AudioItem item;

        BlankTrackInfoRunnable(Audio358436 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * Fills the same fields as ShowTrackInfoCallback with no track info: only title and description come
         * from the item, and the rest are blank.
         */
        @Override
        public final void run() {
            outer.removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
            outer.metadataTask = null;
            outer.gettingTrackInfoItem = null;
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.showDialog(DIALOG_SCROLLABLE_MESSAGE);
        }
    }

    /**
     * A runnable for a failed lookup: it only closes the progress dialog and shows a long toast,
     * leaving metadataTask, gettingTrackInfoItem and the track info fields as they were.
     */
    static final class TrackInfoUnavailableRunnable implements Runnable {
        final Audio358436 outer;

        TrackInfoUnavailableRunnable(Audio358436 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            outer.removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
