/*
 * Supplies the Audio358429 base screen with this screen's resources, file names and asset folder.
 * It also routes the base screen's playlist-manager queries to the static methods of
 * Audio358441_PlaylistManager. The nested classes carry the outcome of a track-info lookup back to
 * the activity. They do this either by calling its showTrackInfo or by setting its trackInfo
 * fields and dialogs directly, so they share that state with the activity.
 */
package net.mivorio.dev710560.app826776;

import android.content.Intent;
import android.widget.Toast;

/**
 * The Audio358429 screen with its own title and tracks, which its own playlist manager
 * (Audio358441_PlaylistManager) expands, saves and loads.
 */
public class Audio358441 extends Audio358429
{
    @Override protected int getTitleResId() { return R.string.Audio358441_activity_title; }
    @Override protected int getTrackFilesResId() { return R.array.Audio358441_track_files; }
    @Override protected int getTrackTitlesResId() { return R.array.Audio358441_track_titles; }
    @Override protected int getTrackDescriptionsResId() { return R.array.Audio358441_track_descriptions; }
    @Override protected int getTrackTypesResId() { return R.array.Audio358441_track_types; }
    @Override protected String getPlaylistFileName() { return "Audio358441_playlist.json"; }
    @Override protected String getCacheFileName() { return "Audio358441_cache.dat"; }
    /**
     * Folder under the app's assets that holds this screen's track files.
     */
    @Override protected String getAudioFolder() { return "Audio358441/playlist_826776_710560_358441"; }
    @Override protected Class<?> getPlaylistManagerClass() { return Audio358441_PlaylistManager.class; }
    @Override protected String getPlaylistManagerPrefix() { return Audio358441_PlaylistManager.getPackagePrefix(); }
    @Override protected Playlist getManagerPlaylist() { return Audio358441_PlaylistManager.getCurrentPlaylist(); }
    @Override protected void setManagerPlaylist(Playlist playlist) { Audio358441_PlaylistManager.setCurrentPlaylist(playlist); }
    /**
     * These status queries and readManagerStatus pass this activity to the manager along with the
     * call.
     */
    @Override protected boolean isManagerLoadingOrExpanding() { return Audio358441_PlaylistManager.isLoadingOrExpanding(this); }
    @Override protected boolean isManagerExpanding() { return Audio358441_PlaylistManager.isExpanding(this); }
    @Override protected boolean isManagerSavingOrExpanding() { return Audio358441_PlaylistManager.isSavingOrExpanding(this); }
    @Override protected PlaylistStatus readManagerStatus() { return Audio358441_PlaylistManager.readStatus(this); }
    /**
     * Only builds and returns the manager's intent for the named playlist file; starting it is up
     * to the caller.
     */
    @Override protected Intent createManagerLoadIntent(String fileName) { return Audio358441_PlaylistManager.createLoadIntent(this, fileName); }

    /**
     * Receives a MetadataFetchTask's outcome for one item. A result goes, with that item, to the
     * activity's showTrackInfo. Two error codes leave their message in the activity's lastBadHtml.
     */
    static final class StreamInfoListener implements MetadataFetchTask.Listener {
        final Audio358441 audio;
        final AudioItem item;

        StreamInfoListener(Audio358441 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        /**
         * Other codes than SHORT_STATUS and NOT_STATUS_PAGE leave lastBadHtml as it is.
         */
        @Override
        public final void onError(String errorMsg, int errorCode) {
            // Only these error codes keep the message
            switch (errorCode) {
                case MetadataFetchTask.SHORT_STATUS:
                case MetadataFetchTask.NOT_STATUS_PAGE:
                    audio.lastBadHtml = errorMsg;
                    break;
            }
        }

        @Override
        public final void onResult(TrackMetadata info) {
            // The whole result is handed to the owner; this listener keeps no state.
            audio.showTrackInfo(item, info);
        }
    }

    /**
     * Handles a TrackInfo lookup for one item: clears the pending-lookup state, fills the
     * activity's trackInfo fields from the item and the info, and opens the scrollable message
     * dialog.
     */
    static final class ShowTrackInfoCallback implements TrackInfoCallback {
        final Audio358441 audio;
        final AudioItem item;

        ShowTrackInfoCallback(Audio358441 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        /**
         * The old dialog is removed and the info state cleared before the fields are filled. A null
         * info leaves artist, album and year empty.
         */
        @Override
        public final void onTrackInfo(TrackInfo info) {
            audio.removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
            audio.metadataTask = null;
            audio.gettingTrackInfoItem = null;
            audio.trackInfoTitle = item.title;
            if (info != null) {
                audio.trackInfoArtist = info.artist;
                audio.trackInfoAlbum = info.album;
                audio.trackInfoYear = info.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // A TrackInfo carries no Shoutcast detail, so that field is blanked on every path
            // here.
            audio.trackInfoShoutcast = "";
            // Title and description come from the playlist item, not from the lookup.
            audio.trackInfoDescription = item.description;
            // The dialog opens scrolled to the top, not where the last track info was left.
            audio.trackInfoScrollY = 0;
            // The fields are set before showDialog, so the dialog is built from them.
            audio.showingTrackInfo = true;
            audio.showDialog(DIALOG_SCROLLABLE_MESSAGE);
        }
    }

    /**
     * Does what ShowTrackInfoCallback does with a null info, but as a Runnable. It sets the same
     * fields in the same order, with artist, album and year blank.
     */
    static final class BlankTrackInfoRunnable implements Runnable {
        final Audio358441 audio;
        final AudioItem item;

        BlankTrackInfoRunnable(Audio358441 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
            audio.metadataTask = null;
            audio.gettingTrackInfoItem = null;
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(DIALOG_SCROLLABLE_MESSAGE);
        }
    }

    /**
     * Ends a failed lookup by dropping the progress dialog and showing a long toast in place of
     * the track info dialog. No trackInfo field is touched.
     */
    static final class TrackInfoUnavailableRunnable implements Runnable {
        final Audio358441 audio;

        TrackInfoUnavailableRunnable(Audio358441 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            audio.removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
