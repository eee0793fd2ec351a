package net.mivorio.dev710560.app826776;

import android.content.Intent;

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
    @Override protected String getAudioFolder() { return "Audio358441/playlist_826776_710560_358441"; }
    @Override protected Class<?> getPlaylistManagerClass() { return Audio358441_PlaylistManager.class; }
    @Override protected String getPlaylistManagerPrefix() { return Audio358441_PlaylistManager.getPackagePrefix(); }
    @Override protected Playlist getManagerPlaylist() { return Audio358441_PlaylistManager.getCurrentPlaylist(); }
    @Override protected void setManagerPlaylist(Playlist playlist) { Audio358441_PlaylistManager.setCurrentPlaylist(playlist); }
    @Override protected boolean isManagerLoadingOrExpanding() { return Audio358441_PlaylistManager.isLoadingOrExpanding(this); }
    @Override protected boolean isManagerExpanding() { return Audio358441_PlaylistManager.isExpanding(this); }
    @Override protected boolean isManagerSavingOrExpanding() { return Audio358441_PlaylistManager.isSavingOrExpanding(this); }
    @Override protected PlaylistStatus readManagerStatus() { return Audio358441_PlaylistManager.readStatus(this); }
    @Override protected Intent createManagerLoadIntent(String fileName) { return Audio358441_PlaylistManager.createLoadIntent(this, fileName); }
}
