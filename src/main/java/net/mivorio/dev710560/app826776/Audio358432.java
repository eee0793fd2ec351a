/*
 * Binds the base screen to one track set: each override returns a fixed resource id, file name or
 * folder path. Every playlist hook forwards to a static method of Audio358432_PlaylistManager. The
 * current playlist is got and set through that class instead of being kept in the activity. The
 * status read, the three state checks and the load intent all pass this activity as the context.
 */
package net.mivorio.dev710560.app826776;

import android.content.Intent;

/**
 * The "Forest sounds" screen: the Audio358439 screen with its own title, tracks and files, served by
 * Audio358432_PlaylistManager.
 */
public class Audio358432 extends Audio358439 {

    @Override
    protected int getTitleResId() {
        return R.string.Audio358432_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Audio358432_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Audio358432_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Audio358432_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Audio358432_track_types;
    }

    @Override
    protected String getPlaylistFileName() {
        // This name is also what createManagerLoadIntent hands to the manager, so changing it
        // changes the file that gets loaded.
        return "Audio358432_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Audio358432_cache.dat";
    }

    @Override
    protected String getAudioFolder() {
        return "Audio358432/playlist_826776_710560_358432";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio358432_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix() {
        return Audio358432_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio358432_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio358432_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        // The status is read through the manager's getStoredStatus, with this activity as the
        // context.
        return Audio358432_PlaylistManager.getStoredStatus(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio358432_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Audio358432_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Audio358432_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * The intent is built from getPlaylistFileName(), so the manager is asked to load the same
     * file named above.
     */
    @Override
    protected Intent createManagerLoadIntent() {
        return Audio358432_PlaylistManager.buildLoadIntent(this, getPlaylistFileName());
    }
}
