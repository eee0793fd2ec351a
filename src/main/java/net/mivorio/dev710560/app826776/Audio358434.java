/*
 * Binds the base screen to one track set: each override returns a fixed resource id, file name or
 * folder path. Every playlist hook forwards to a static method of Audio358434_PlaylistManager. The
 * current playlist is got and set through that class instead of being kept in the activity. The
 * status read, the three state checks and the load intent all pass this activity as the context.
 */
package net.mivorio.dev710560.app826776;

import android.content.Intent;

/**
 * The "City sounds" screen: the Audio358439 screen with its own title, tracks and files, served by
 * Audio358434_PlaylistManager.
 */
public class Audio358434 extends Audio358439 {

    @Override
    protected int getTitleResId() {
        return R.string.Audio358434_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Audio358434_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Audio358434_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Audio358434_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Audio358434_track_types;
    }

    @Override
    protected String getPlaylistFileName() {
        // This name is also what createManagerLoadIntent hands to the manager, so changing it
        // changes the file that gets loaded.
        return "Audio358434_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Audio358434_cache.dat";
    }

    @Override
    protected String getAudioFolder() {
        return "Audio358434/playlist_826776_710560_358434";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio358434_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix() {
        return Audio358434_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio358434_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio358434_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio358434_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio358434_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Audio358434_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Audio358434_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected Intent createManagerLoadIntent() {
        // The intent is built from getPlaylistFileName(), so the manager is asked to load the same
        // file named above.
        return Audio358434_PlaylistManager.createLoadIntent(this, getPlaylistFileName());
    }
}
