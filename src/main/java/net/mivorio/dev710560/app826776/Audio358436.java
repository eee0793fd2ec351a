package net.mivorio.dev710560.app826776;

import android.content.Intent;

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
    @Override protected Intent createManagerLoadIntent(String fileName) { return Audio358436_PlaylistManager.createLoadIntent(this, fileName); }
}
