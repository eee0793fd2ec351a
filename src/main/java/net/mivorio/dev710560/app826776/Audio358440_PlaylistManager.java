/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through LocalBroadcastManager. Every stage writes a
 * PlaylistStatus into SharedPreferences, so other components can poll it through readStatus and
 * the isXxx helpers without binding to the service. Load and expand results replace the static
 * currentPlaylist and are handed to AudioService before the broadcast goes out. Cancellation goes
 * through onStartCommand on the main thread, which flags the volatile loader, expander and
 * cancelled fields that the worker checks after each long step.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio358440_PlaylistManager extends IntentService {
  /**
   * Action and broadcast names all begin with getActionPrefix(); the extra keys below use a
   * shorter prefix.
   */
  private static final String ACTION_LOAD = "net.mivorio.dev710560.app826776.Audio358440.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "net.mivorio.dev710560.app826776.Audio358440.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "net.mivorio.dev710560.app826776.Audio358440.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "net.mivorio.dev710560.app826776.Audio358440.PlaylistManager.action.CANCEL";

  private static final String PLAYLIST_ERROR = "net.mivorio.dev710560.app826776.Audio358440.PlaylistManager.broadcast.ERROR";
  private static final String PLAYLIST_SAVED = "net.mivorio.dev710560.app826776.Audio358440.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String PLAYLIST_LOADED = "net.mivorio.dev710560.app826776.Audio358440.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED = "net.mivorio.dev710560.app826776.Audio358440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_EXPANDED = "net.mivorio.dev710560.app826776.Audio358440.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  private static final String EXTRA_FILENAME = "net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev710560.app826776.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "net.mivorio.dev710560.app826776.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev710560.app826776.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String PREFS_NAME = "net.mivorio.dev710560.app826776.Audio358440.PlaylistManager";
  /**
   * Age limit used when a load intent carries no max-age extra: 24 × 60 × 60 × 1000 = 86,400,000
   * ms.
   */
  private static final long PLAYLIST_MAX_AGE_DEFAULT_MS = 86400000L;

  /**
   * Builds a load request whose max age is 0, which loadPlaylist treats as "accept any age", so
   * the file is never rejected as stale.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio358440_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
   * hence volatile; once set, the checks in onHandleIntent report later load and expand requests
   * as cancelled.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcasts;
  /**
   * Static so that the playlist survives between requests and can be read or replaced through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public Audio358440_PlaylistManager() {
    super("Audio358440_PlaylistManager");
  }

  public static String getActionPrefix() {
    return "net.mivorio.dev710560.app826776.Audio358440.PlaylistManager.";
  }

  /**
   * Returns the parsed playlist, or null when the file is missing, unreadable, stale, cancelled or
   * failed; in the last two cases no status is written here, so the status stays LOADING for
   * onHandleIntent to resolve.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist loadedPlaylist = null;
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // The time is taken before load() runs, so a slow read does not add to the measured age.
        final long start = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Reject the playlist if it is older than maxAge
          long age = start - loader.fileTimestamp;
          // Parsed as maxAge <= 0 || (age in [0, maxAge]); e.g. with maxAge 86,400,000 a file
          // stamped 2 hours before start has age 7,200,000 and is accepted, while a timestamp
          // later than start gives a negative age and counts as STALE.
          if (maxAge <= 0 || age >= 0L && age <= maxAge) {
            loadedPlaylist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // Notify the Audio service a new playlist is available
            AudioService.onPlaylistLoaded(loadedPlaylist);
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

    return loadedPlaylist;
  }

  /**
   * Reads the status that setStatus persisted, falling back to UNKNOWN when none is stored;
   * valueOf throws if the stored text is not an enum constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences settings = cw.getSharedPreferences(
            PREFS_NAME, MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains("STATUS")) {
        status = PlaylistStatus.valueOf(settings.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  /**
   * Error broadcasts carry the current status name, so receivers can tell which stage failed; the
   * filename and id extras are added only when known.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcasts.sendBroadcast(intent);
  }

  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  /**
   * A null playlist or a null or empty filename falls through to ERROR_SAVING, as does an
   * IOException; only a completed save returns early after broadcasting PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        // Broadcast result
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcasts.sendBroadcast(intent);
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit() writes synchronously, so a readStatus call in another component sees the new value
   * once this returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper cw) {
    return readStatus(cw) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    final PlaylistStatus st = readStatus(cw);
    return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper cw) {
    final PlaylistStatus st = readStatus(cw);
    return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
  }

  /**
   * The broadcast manager must exist before any intent is handled, since each result path sends
   * through it.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    broadcasts = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is loading or saving is marked cancelled, unless the status is SAVING, in
    // which case its state is left unchanged.
    if (status != PlaylistStatus.SAVING && loader != null
            && (loader.isLoading() || loader.isSaving())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      // Load outcome, in order: cancelled by any flag, then loaded, then not loaded with the
      // status explaining why.
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An absent extra falls back to the one-day default, unlike createLoadIntent, which always
        // sends 0.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                PLAYLIST_MAX_AGE_DEFAULT_MS);
        if (filename != null && !"".equals(filename)) {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
          // Cancellation is checked first, so a playlist that finished loading just before a
          // cancel is discarded rather than broadcast.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (loadedPlaylist != null) {
            // Broadcast result
            Intent resultIntent = new Intent();
            resultIntent.setAction(PLAYLIST_LOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (loadedPlaylist != null) {
              currentPlaylist = loadedPlaylist;
              resultIntent.putExtra(EXTRA_FILENAME, filename);
              resultIntent.putExtra(EXTRA_PLAYLIST_ID,
                      loadedPlaylist.playlistId);
            }
            broadcasts.sendBroadcast(resultIntent);
          } else {
            Intent resultIntent = new Intent();
            resultIntent.setAction(PLAYLIST_NOT_LOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Status here is NOT_FOUND, STALE, ERROR_LOADING, or still LOADING when the loader
            // reported failure.
            resultIntent.putExtra(EXTRA_STATUS, status.name());
            resultIntent.putExtra(EXTRA_FILENAME, filename);
            broadcasts.sendBroadcast(resultIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        String inPlaylistId = null;
        // Expansion always starts from the static current playlist; without one the request ends
        // as ERROR_EXPANDING with no id.
        Playlist sourceList = currentPlaylist;
        Playlist expandedList = null;
        if (sourceList != null) {
          inPlaylistId = sourceList.playlistId;
          // The four resource ids name string arrays that addTracks combines into new tracks; 0 is
          // used when an extra is absent.
          final int filesResId = intent.getIntExtra(
                  EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(
                  EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent
                  .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(
                  EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent
                  .getStringExtra(EXTRA_FILENAME);
          // Saving happens only when the extra is true and the filename is not the empty string.
          final boolean saveAfterExpanding = !"".equals(filename)
                  && intent.getBooleanExtra(
                  EXTRA_SAVE_AFTER_EXPANDING, false);
          // A cancel that arrived before expansion stops here without reading any resources.
          if (!cancelled) {
            if (sourceList != null) {
              Resources res = getResources();
              if (res != null) {
                expander = new Playlist.PlaylistExpander(
                        sourceList.playlistId,
                        sourceList.playlistName);
                if (expander != null) {
                  String[] files = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descriptions = res
                          .getStringArray(descriptionsResId);
                  String[] trackTypes = res
                          .getStringArray(trackTypesResId);
                  // The expanded list inherits folder, source, shuffle and repeat settings from
                  // the source list, so only the tracks change.
                  expander.audioFolder = sourceList
                          .audioFolder;
                  expander.source = sourceList.source;
                  expander.shuffleMode = sourceList.shuffleMode;
                  expander.repeatMode = sourceList.repeatMode;
                  expandedList = expander
                          .addTracks(files, titles, descriptions, trackTypes).toPlaylist();
                }
              }
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourceList.playlistId);
            return;
          }
          // This is checked again after addTracks(), since a cancel may arrive while it runs.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, inPlaylistId);
          } else if (expandedList != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Notify the audio service
            AudioService.onPlaylistExpanded(expandedList);
            if (expandedList != null) {
              // Broadcast result
              Intent resultIntent = new Intent();
              resultIntent.setAction(PLAYLIST_EXPANDED);
              resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedList;
              resultIntent.putExtra(EXTRA_PLAYLIST_ID,
                      expandedList.playlistId);
              broadcasts.sendBroadcast(resultIntent);
            }
            // Save the result to the filename if requested
            if (saveAfterExpanding) {
              // Saving moves the status on from EXPANDED to SAVING and then SAVED or ERROR_SAVING,
              // with its own broadcast.
              savePlaylist(expandedList, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, inPlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, inPlaylistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again itself; setting it here first makes a null playlist or
        // filename still pass through SAVING before the error.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        if (loader != null) {
          // Setting the loader state directly lets the worker's isCancelled() checks see the
          // cancel after load() returns.
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }

        // Stopping the service also triggers onDestroy, which repeats the loader and expander
        // cancellation.
        stopSelf();
      }
    }

    // Every intent, including a cancel, is still passed to IntentService so it is queued for
    // onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
