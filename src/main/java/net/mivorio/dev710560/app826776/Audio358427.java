/*
 * Supplies the values a base activity asks for: fixed string and array resource ids for the title
 * and track lists, the playlist and cache file names, and a relative audio folder path. Every
 * playlist hook forwards to a static method of Audio358427_PlaylistManager. The current playlist
 * is read and set through that class rather than held in this activity. The state checks, the
 * status read and the load intent pass this activity as the context.
 */
package net.mivorio.dev710560.app826776;

import android.content.Intent;

/** The Audio358433 screen with its own title, tracks, files and playlist manager. */
public class Audio358427 extends Audio358433 {

  @Override protected int getTitleResId() { return R.string.Audio358427_activity_title; }
  @Override protected int getTrackFilesResId() { return R.array.Audio358427_track_files; }
  @Override protected int getTrackTitlesResId() { return R.array.Audio358427_track_titles; }
  @Override protected int getTrackDescriptionsResId() { return R.array.Audio358427_track_descriptions; }
  @Override protected int getTrackTypesResId() { return R.array.Audio358427_track_types; }
  @Override protected String getPlaylistFileName() { return "Audio358427_playlist.json"; }
  @Override protected String getCacheFileName() { return "Audio358427_cache.dat"; }
  @Override protected String getAudioFolder() { return "Audio358427/playlist_826776_710560_358427"; }
  @Override protected String getPlaylistManagerPrefix() { return Audio358427_PlaylistManager.getActionPrefix(); }
  @Override protected Class<?> getPlaylistManagerClass() { return Audio358427_PlaylistManager.class; }
  @Override protected Playlist getManagerPlaylist() { return Audio358427_PlaylistManager.getCurrentPlaylist(); }
  @Override protected void setManagerPlaylist(Playlist list) { Audio358427_PlaylistManager.setCurrentPlaylist(list); }
  @Override protected boolean isManagerExpanding() { return Audio358427_PlaylistManager.isExpanding(this); }
  @Override protected boolean isManagerLoadingOrExpanding() { return Audio358427_PlaylistManager.isLoadingOrExpanding(this); }
  @Override protected boolean isManagerSavingOrExpanding() { return Audio358427_PlaylistManager.isSavingOrExpanding(this); }
  @Override protected PlaylistStatus readManagerStatus() { return Audio358427_PlaylistManager.getStatus(this); }
  /**
   * The intent is built from getPlaylistFileName(), so the file the manager is asked to load
   * follows any change to that name above.
   */
  @Override protected Intent createManagerLoadIntent() { return Audio358427_PlaylistManager.createLoadIntent(this, getPlaylistFileName()); }
}
