/*
 * Configures the shared Audio358439 screen for one playlist. Each override gives the base class
 * this screen's title, its four track resource arrays and its playlist, cache and asset-folder
 * names, and forwards playlist queries, status reads and load requests to static methods of
 * Audio358440_PlaylistManager. The nested classes are callbacks that write lookup results into the
 * screen's fields: StreamInfoListener takes fetched stream metadata, ShowTrackInfoCallback takes
 * tags read from a file, and the two runnables end a lookup with blank tags or with an error
 * toast. Where track info is shown, dialog 3 is removed and dialog 2 is shown once the fields are
 * filled.
 */
package net.mivorio.dev710560.app826776;

import android.content.Intent;
import android.widget.Toast;

/**
 * The "Garden sounds" screen: the Audio358439 screen with its own title, tracks and files, served by
 * Audio358440_PlaylistManager.
 */
public class Audio358440 extends Audio358439 {

    @Override
    protected int getTitleResId() {
        return R.string.Audio358440_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Audio358440_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Audio358440_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Audio358440_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Audio358440_track_types;
    }

    /**
     * These three names carry this screen's number, which keeps its saved playlist, cache and
     * assets apart from Audio358431's.
     */
    @Override
    protected String getPlaylistFileName() {
        return "Audio358440_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Audio358440_cache.dat";
    }

    @Override
    protected String getAudioFolder() {
        return "Audio358440/playlist_826776_710560_358440";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio358440_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix() {
        return Audio358440_PlaylistManager.getActionPrefix();
    }

    /**
     * The current playlist lives behind the manager class, not in this activity; the status and
     * busy checks below pass this screen to the manager.
     */
    @Override
    protected Playlist getManagerPlaylist() {
        return Audio358440_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio358440_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio358440_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio358440_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Audio358440_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Audio358440_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * Builds the load request for this screen's own playlist file, so callers pass no name.
     */
    @Override
    protected Intent createManagerLoadIntent() {
        return Audio358440_PlaylistManager.createLoadIntent(this, getPlaylistFileName());
    }

    /**
     * Captures the item when it is created, so a result is shown for the track that was asked
     * about, whatever is selected when the fetch ends.
     */
    static final class StreamInfoListener implements MetadataFetchTask.Listener {
        final Audio358440 audio;
        final AudioItem item;

        StreamInfoListener(Audio358440 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onError(String text, int code) {
            // A short status line and a page without one carry the page text
            if (code == MetadataFetchTask.SHORT_STATUS || code == MetadataFetchTask.NOT_STATUS_PAGE) {
                // Overwrites any earlier stored page; every other code leaves it unchanged.
                this.audio.lastBadHtml = text;
            }

        }

        @Override
        public final void onResult(TrackMetadata metadata) {
            this.audio.showTrackInfoFor(this.item, metadata);
        }
    }

    /**
     * Fills the screen's track-info fields from tags read from a file. A TrackInfoCallback such as
     * AssetMetadataTask passes null when reading fails, which is handled below.
     */
    static final class ShowTrackInfoCallback implements TrackInfoCallback {
        final Audio358440 audio;
        final AudioItem item;

        ShowTrackInfoCallback(Audio358440 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 goes first. Then the task and pending item are cleared, so the finished
            // lookup is no longer referenced.
            this.audio.removeDialog(3);
            this.audio.trackInfoTask = null;
            this.audio.pendingItem = null;
            this.audio.trackInfoTitle = this.item.title;
            // A null result blanks artist, album and year, so values from an earlier track never
            // stay.
            if (trackInfo != null) {
                this.audio.trackInfoArtist = trackInfo.artist;
                this.audio.trackInfoAlbum = trackInfo.album;
                this.audio.trackInfoYear = trackInfo.year;
            } else {
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoYear = "";
            }

            // The shoutcast line and the scroll offset are reset on every call, so dialog 2 opens
            // at the top with no stream text left from an earlier show.
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.trackInfoScrollY = 0;
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
        }
    }

    /**
     * Ends a lookup with only the item's title and description. The end state matches
     * ShowTrackInfoCallback given a null result.
     */
    static final class BlankTrackInfoRunnable implements Runnable {
        final Audio358440 audio;
        final AudioItem item;

        BlankTrackInfoRunnable(Audio358440 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            this.audio.trackInfoTask = null;
            this.audio.pendingItem = null;
            this.audio.trackInfoTitle = this.item.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.trackInfoScrollY = 0;
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
        }
    }

    /**
     * Ends a lookup that produced nothing: dialog 3 goes and a long toast reports it. The task and
     * pending-item fields are left untouched, and dialog 2 is not shown.
     */
    static final class TrackInfoUnavailableRunnable implements Runnable {
        final Audio358440 audio;

        TrackInfoUnavailableRunnable(
            Audio358440 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            // Dialog 3 is removed first.
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
