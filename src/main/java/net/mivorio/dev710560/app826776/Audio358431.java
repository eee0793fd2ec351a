/*
 * Configures the shared Audio358429 screen for one playlist. Each override hands the base class
 * this screen's title, its four track resource arrays and its playlist, cache and asset-folder
 * names, and sends every playlist query, status read and load request to static methods of
 * Audio358431_PlaylistManager. The nested classes are callbacks that write lookup results back
 * into the screen's fields: StreamInfoListener takes fetched stream metadata,
 * ShowTrackInfoCallback takes tags read from a file, and the two runnables end a lookup with blank
 * tags or with an error toast.
 */
package net.mivorio.dev710560.app826776;

import android.content.Intent;
import android.widget.Toast;

/**
 * The Audio358429 screen with its own title and tracks, which its own playlist manager
 * (Audio358431_PlaylistManager) expands, saves and loads.
 */
public class Audio358431 extends Audio358429
{
    @Override protected int getTitleResId() { return R.string.Audio358431_activity_title; }
    @Override protected int getTrackFilesResId() { return R.array.Audio358431_track_files; }
    @Override protected int getTrackTitlesResId() { return R.array.Audio358431_track_titles; }
    @Override protected int getTrackDescriptionsResId() { return R.array.Audio358431_track_descriptions; }
    @Override protected int getTrackTypesResId() { return R.array.Audio358431_track_types; }
    /**
     * The playlist, cache and asset-folder names carry this screen's number, which keeps its saved
     * files and assets apart from those of Audio358440.
     */
    @Override protected String getPlaylistFileName() { return "Audio358431_playlist.json"; }
    @Override protected String getCacheFileName() { return "Audio358431_cache.dat"; }
    @Override protected String getAudioFolder() { return "Audio358431/playlist_826776_710560_358431"; }
    @Override protected Class<?> getPlaylistManagerClass() { return Audio358431_PlaylistManager.class; }
    @Override protected String getPlaylistManagerPrefix() { return Audio358431_PlaylistManager.getActionPrefix(); }
    /**
     * The current playlist is read and set through the manager class, not kept in this activity.
     * Status checks pass this screen to the manager.
     */
    @Override protected Playlist getManagerPlaylist() { return Audio358431_PlaylistManager.getCurrentPlaylist(); }
    @Override protected void setManagerPlaylist(Playlist playlist) { Audio358431_PlaylistManager.setCurrentPlaylist(playlist); }
    @Override protected boolean isManagerLoadingOrExpanding() { return Audio358431_PlaylistManager.isLoadingOrExpanding(this); }
    @Override protected boolean isManagerExpanding() { return Audio358431_PlaylistManager.isExpanding(this); }
    @Override protected boolean isManagerSavingOrExpanding() { return Audio358431_PlaylistManager.isSavingOrExpanding(this); }
    @Override protected PlaylistStatus readManagerStatus() { return Audio358431_PlaylistManager.readStatus(this); }
    /**
     * The caller picks which playlist file to load; the manager builds the intent for it.
     */
    @Override protected Intent createManagerLoadIntent(String fileName) { return Audio358431_PlaylistManager.createLoadIntent(this, fileName); }

    /**
     * Captures the item when it is created, so a result is shown for the track that was asked
     * about, whatever is selected when the fetch ends.
     */
    static final class StreamInfoListener implements MetadataFetchTask.Listener {

        final Audio358431 audio;
        final AudioItem item;

        StreamInfoListener(Audio358431 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onError(String text, int code) {
            // Only SHORT_STATUS and NOT_STATUS_PAGE keep the text in lastBadHtml.
            if (code != MetadataFetchTask.SHORT_STATUS && code != MetadataFetchTask.NOT_STATUS_PAGE) {
                return;
            }
            // Any earlier stored page is overwritten; other codes leave it unchanged.
            audio.lastBadHtml = text;
        }

        @Override
        public final void onResult(TrackMetadata info) {
            audio.showTrackInfo(item, info);
        }
    }

    /**
     * Fills the screen's track-info fields from tags read from a file. A TrackInfoCallback such as
     * AssetMetadataTask passes null when reading fails, which is handled below.
     */
    static final class ShowTrackInfoCallback implements TrackInfoCallback {
        final Audio358431 audio;
        final AudioItem item;

        ShowTrackInfoCallback(Audio358431 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo track) {
            // The progress dialog is removed before the track info dialog is shown further down.
            audio.removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
            // Drops the references to the finished lookup and to the item it was for.
            audio.metadataTask = null;
            audio.gettingTrackInfoItem = null;
            audio.trackInfoTitle = item.title;
            // A null track clears artist, album and year, so values from an earlier track never
            // remain.
            if(track != null) {
                audio.trackInfoArtist = track.artist;
                audio.trackInfoAlbum = track.album;
                audio.trackInfoYear = track.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // The shoutcast line and the scroll offset are reset on every call, so the dialog
            // opens at the top with no stream text left from an earlier show.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(DIALOG_SCROLLABLE_MESSAGE);
        }
    }

    /**
     * Ends a lookup with only the item's own title and description, for the case where no tags are
     * read.
     */
    static final class BlankTrackInfoRunnable implements Runnable {
        final Audio358431 audio;
        final AudioItem item;

        BlankTrackInfoRunnable(Audio358431 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same end state as a null track in ShowTrackInfoCallback.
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
     * Ends a lookup that produced nothing: only the progress dialog goes and a long toast reports
     * it. The task and pending-item fields are left as they are, and no info dialog is shown.
     */
    static final class TrackInfoUnavailableRunnable implements Runnable {
        final Audio358431 audio;

        TrackInfoUnavailableRunnable(Audio358431 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            audio.removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
