package net.mivorio.dev710560.app826776;

import android.content.Intent;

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
        return Audio358440_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Audio358440_PlaylistManager.isSaving(this);
    }

    @Override
    protected Intent createManagerLoadIntent() {
        return Audio358440_PlaylistManager.createLoadIntent(this, getPlaylistFileName());
    }
}
