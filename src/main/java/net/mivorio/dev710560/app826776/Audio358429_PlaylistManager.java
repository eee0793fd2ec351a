/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a
 * volatile field and in shared preferences, so the static status checks work without a service
 * instance. A successful load or expand replaces the static currentPlaylist, which expand and save
 * then read. Cancel requests skip the queue in onStartCommand and flag the loader and expander in
 * use.
 */
package net.mivorio.dev710560.app826776;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio358429_PlaylistManager extends IntentService {
  //region Private Variables
  private volatile boolean cancelled;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
   * assigns and uses these on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Starts as UNKNOWN and is sent as EXTRA_STATUS in error and not-loaded broadcasts, so it must
   * be set before those are sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  //endregion

  //region Constants
  private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
  private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
  private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
  private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

  private static final String EXTRA_FILENAME = "net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev710560.app826776.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev710560.app826776.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "net.mivorio.dev710560.app826776.PlaylistManager.extra.STATUS";

  private static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";
  private static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

  /**
   * The prefix without its trailing dot, e.g. "...PlaylistManager." becomes "...PlaylistManager";
   * setStatus and readStatus both use this preferences file name.
   */
  private static final String PREFS_NAME = getPrefix().replaceAll("\\.$", "");
  private static final String PREFS_STATUS = "STATUS";
  //endregion

  //region static variables
  private static Playlist currentPlaylist = null;
  //endregion

  //region Getters
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Reads the persisted status rather than the instance field, so callers with any ContextWrapper
   * see the last value setStatus committed.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus currentStatus = readStatus(context);
    return ((currentStatus == PlaylistStatus.EXPANDING));
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus currentStatus = readStatus(context);
    return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus currentStatus = readStatus(context);
    return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
  }

  public static String getPrefix() {
    return "net.mivorio.dev710560.app826776.Audio358429.PlaylistManager.";
  }
  //endregion

  //region Setter
  static void setCurrentPlaylist(Playlist playlist) {
    Audio358429_PlaylistManager.currentPlaylist = playlist;
  }
  //endregion

  //region Constructor
  public Audio358429_PlaylistManager() {
    super("Audio358429_PlaylistManager");
  }
  //endregion

  //region Actions
  private void broadcastError(final String fileName, final String playlistId) {
    // Sent with whatever status was set last, so each caller sets the failure status first; file
    // name and playlist id are added only when not null.
    final Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null)
      intent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  //endregion

  //region Save, Load, Expand
  private Playlist loadPlaylist(String fileName, long maxAgeInMilliseconds) {
    // Returns null when the file is missing, unreadable, stale, cancelled or failed; only a fresh
    // file yields a playlist and the FRESH status.
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before loading so the age reflects when the request began, not how long the read
        // took.
        long startTimestamp = System.currentTimeMillis();
        loader.load(this, fileName);
        // A cancelled or failed load sets no status here, so the LOADING set by onHandleIntent
        // remains.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long lastModified = loader.fileTimestamp;
          long fileAge = startTimestamp - lastModified;
          // A max age of zero or less accepts any file. With one day (86400000 ms), a file
          // modified two hours before start has age 7200000 and is fresh; a timestamp after start
          // gives a negative age and counts as stale.
          if ((maxAgeInMilliseconds <= 0) || ((fileAge >= 0) && (fileAge <= (maxAgeInMilliseconds)))) {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName) {
    // Rejects a null playlist or a null or empty name before touching the loader, reporting
    // ERROR_SAVING.
    if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The loader is rebuilt around the playlist to save, replacing any loader left from a load, so
    // cancel and onDestroy act on this save.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) return;
    try {
      loader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      final Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, fileName);
      broadcastManager.sendBroadcast(intent);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }
  //endregion

  //region Intents
  static Intent createLoadIntent(Context context, String fileName) {
    // A max age of 0L makes loadPlaylist accept the file however old it is, instead of the one-day
    // default used when the extra is absent.
    final Intent result = new Intent(ACTION_LOAD, null, context, Audio358429_PlaylistManager.class);
    result.putExtra(EXTRA_FILENAME, fileName);
    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return result;
  }
  //endregion

  //region preferences

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFS_STATUS, status.name());
        // commit writes synchronously, so a readStatus call made after setStatus returns sees the
        // new value.
        editor.commit();
      }
    }
  }

  static PlaylistStatus readStatus(ContextWrapper context) {
    // UNKNOWN is returned when nothing has been stored yet; stored text comes from setStatus as an
    // enum name, so valueOf maps it back to the same constant.
    PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
      String statusText = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
      currentStatus = PlaylistStatus.valueOf(statusText);
    }
    return currentStatus;
  }
  //endregion

  //region Lifecycle methods
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While status is SAVING a running save is not marked cancelled; otherwise an active load or
    // save is, and a pending or running expansion is cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startID) {
    if (intent != null) {
      final String actionName = intent.getAction();
      // Handled here on the main thread because queued intents wait until onHandleIntent finishes
      // the current one; the flags let a running load or expand notice and stop.
      if (ACTION_CANCEL.equals(actionName)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startID);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    final String actionName = intent.getAction();
    if (ACTION_LOAD.equals(actionName)) {
      setStatus(PlaylistStatus.LOADING);
      final String fileName = intent.getStringExtra(EXTRA_FILENAME);
      final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24); // default 1 day
      Playlist playlist = null;
      if ((fileName != null) && (!"".equals(fileName))) {
        playlist = loadPlaylist(fileName, maxAgeInMilliseconds);
        // Any of the three cancel signals turns the result into CANCELLED_LOADING, even if a
        // playlist was read.
        if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
      } else {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (playlist != null) {
        if (playlist != null) {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        return;
      } else {
        // Couldn't open file - tell activity
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why no playlist came back, such as STALE, NOT_FOUND or
        // ERROR_LOADING, or LOADING when the loader failed.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
    }
    if (ACTION_EXPAND.equals(actionName)) {
      setStatus(PlaylistStatus.EXPANDING);
      final Playlist originalPlaylist = currentPlaylist;
      if (originalPlaylist != null) {
        final String playlistId = originalPlaylist.playlistId;
        // The four ids name string arrays of files, titles, descriptions and track types, passed
        // in that order to addTracks below.
        int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Saving happens only when the extra is true and the name is not the empty string; a null
        // name passes this test and savePlaylist then reports ERROR_SAVING.
        boolean saveAfterExpanding = ((!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        Playlist playlist = null;
        // A cancel that arrived before this point stops the expansion before any expander is
        // created.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylist.playlistId);
          return;
        } else {
          if (originalPlaylist != null) {
            final Resources resources = this.getResources();
            if (resources != null) {
              // The expander is given the original's id, name, folder, source, shuffle and repeat
              // modes before tracks from the four resource arrays are added.
              expander = new Playlist.PlaylistExpander(originalPlaylist.playlistId, originalPlaylist.playlistName);
              if (expander != null) {
                expander.audioFolder = originalPlaylist.audioFolder;
                expander.source = originalPlaylist.source;
                expander.shuffleMode = originalPlaylist.shuffleMode;
                expander.repeatMode = originalPlaylist.repeatMode;
                playlist = expander.addTracks(resources.getStringArray(filesResID), resources.getStringArray(titlesResID), resources.getStringArray(descriptionsResID), resources.getStringArray(trackTypesResID)).toPlaylist();
              }
            }
          }
        }
        // Checked after expansion because a cancel from onStartCommand or onDestroy can arrive
        // while addTracks is running.
        if ((expander != null) && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (playlist != null) {
          // EXPANDED is set and AudioService informed before the broadcast, and the optional save
          // runs last, so a failed save later overwrites the status with ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          if (saveAfterExpanding) {
            savePlaylist(playlist, fileName);
          }
        } else {
          // A null result, from the expander or from missing resources, is reported with the
          // original playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      } else {
        // With no current playlist there is nothing to expand, so the error carries neither file
        // name nor id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    }
    if (ACTION_SAVE.equals(actionName)) {
      // SAVING is set here and again inside savePlaylist; a null current playlist or file name
      // ends in ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }
  }
  //endregion
}
