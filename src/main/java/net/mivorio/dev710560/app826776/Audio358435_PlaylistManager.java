/*
 * Runs playlist jobs as an IntentService on one worker thread: it loads a playlist file, expands
 * the current playlist with tracks from four string-array resources, or saves it. Each phase is
 * written through setStatus to both a field and private SharedPreferences, so other components can
 * poll it with the static readStatus helpers without a service instance. The static sharedPlaylist
 * holds the most recently loaded or expanded playlist, which later expand and save jobs read.
 * Results go out as local broadcasts carrying the file name, playlist id or status name. Cancel
 * intents are handled in onStartCommand, on the main thread, so they reach a loader or expander
 * that is already running.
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

public class Audio358435_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus and is copied into broadcast extras; volatile
     * because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance; load and expand replace it before
     * broadcasting, and expand and save read it.
     */
    private static Playlist sharedPlaylist = null;
    /**
     * Replaced by each load and each save; volatile because onStartCommand and onDestroy touch it
     * from the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared here, so any later load or expand handled by
     * the same instance also ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio358435_PlaylistManager() {
        super("Audio358435_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio358435_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 tells loadPlaylist to skip the age check, so the file is accepted however
        // old it is; an intent without this extra gets the one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Reads the persisted value rather than the field, so it works from any component; returns
     * UNKNOWN when the key is absent, and valueOf throws IllegalArgumentException if the stored
     * string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        String key = KEY_STATUS;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(key)) {
                ret = PlaylistStatus.valueOf(sp.getString(key, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ret;
    }

    static void setSharedPlaylist(Playlist playlist) { sharedPlaylist = playlist; }

    static Playlist getSharedPlaylist() { return sharedPlaylist; }

    static boolean isExpanding(ContextWrapper context) { return (readStatus(context) == PlaylistStatus.EXPANDING); }

    static boolean isLoadingOrExpanding(ContextWrapper context) { PlaylistStatus status = readStatus(context); return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); }

    static boolean isSavingOrExpanding(ContextWrapper context) { PlaylistStatus status = readStatus(context); return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast path uses this manager, so it must be set before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is mid-load is marked cancelled, but not while status is SAVING, so a save
        // already in progress is left to finish.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file is read, so pollers see a load in progress.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms is one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // one day
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any cancel flag, whether the service's, the loader's or the expander's,
                    // overrides the load result.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if(playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending so receivers that call getSharedPlaylist see
                                // the new playlist.
                                sharedPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is whatever loadPlaylist left: STALE for an old file,
                            // NOT_FOUND, ERROR_LOADING, or still LOADING if the loader reported
                            // failure without an exception.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken into a local once, so a concurrent setSharedPlaylist cannot swap the
                // playlist during expansion.
                Playlist plist = sharedPlaylist;
                if (plist != null) {
                    String playlistId = plist.playlistId;
                    // Each resource id defaults to 0, which is not a valid id, so getStringArray
                    // throws Resources.NotFoundException; callers must supply all four.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name disables saving; a null name passes this test, and
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // Checked before any resource work, so an earlier cancel skips expansion
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plist.playlistId);
                        return;
                    }
                    else if (plist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(plist.playlistId, plist.playlistName);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descriptionsResourceId);
                                String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                // Folder, source, shuffle and repeat modes are copied so the
                                // expanded playlist keeps the settings of the one it replaces.
                                expander.audioFolder = plist.audioFolder;
                                expander.source = plist.source;
                                expander.shuffleMode = plist.shuffleMode;
                                expander.repeatMode = plist.repeatMode;
                                playlist = (expander.addTracks(files, titles, descriptions, trackTypes)).toPlaylist();
                            }
                        }
                    }
                    // A cancel that arrives while addTracks runs is reported here instead of
                    // publishing the result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast and before any save.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                sharedPlaylist = playlist;
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                broadcastManager.sendBroadcast(i);
                            }
                            // The save comes after the broadcast, so status moves from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // Without a shared playlist there is nothing to expand, so neither a file name
                    // nor an id is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever sharedPlaylist holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so cancellation takes effect at
            // once rather than after the current job.
            if (ACTION_CANCEL.equals(action)) {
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
        // The cancel intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist ret = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the time the read takes does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long savedAge = now - loader.fileTimestamp;
                    // With maxAge 86,400,000, a file saved two hours earlier gives savedAge
                    // 7,200,000 and is FRESH, while one saved 30 hours earlier gives 108,000,000
                    // and is STALE; a timestamp in the future gives a negative age, which counts
                    // as stale unless maxAge is 0 or less.
                    if (maxAge <= 0 || (savedAge >= 0 && savedAge <= maxAge)) {
                        ret = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(ret);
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
        return ret;
    }


    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees this loader, but it skips marking it
            // cancelled while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // A null playlist, a null or empty name, or an IOException all end here with ERROR_SAVING
        // and an error broadcast.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus value) {
        status = value;
        String key = KEY_STATUS;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, value.name());
                // commit writes synchronously, so readStatus on another thread sees the new value
                // once this returns.
                spe.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current status, so callers set the failure status first.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Action and broadcast names are built from this prefix, while the extras use their own fixed
     * names.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev710560.app826776.Audio358435.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";

    private static final String EXTRA_FILENAME = "net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev710560.app826776.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev710560.app826776.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";

    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";

    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    private static final String EXTRA_STATUS = "net.mivorio.dev710560.app826776.PlaylistManager.extra.STATUS";

    /**
     * The same preferences file is used by setStatus and readStatus, under KEY_STATUS.
     */
    private static final String PREFS_NAME = "net.mivorio.dev710560.app826776.Audio358435.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

}
