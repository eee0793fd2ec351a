/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the intent action to loadPlaylist, the
 * inline expansion path or savePlaylist. Each path records its progress with setStatus, which
 * mirrors the status into SharedPreferences so other components can poll it through the static
 * readStatus helpers, and then sends a success or error broadcast. The static currentPlaylist
 * carries a loaded playlist forward to later EXPAND and SAVE requests. Cancel requests arrive
 * through onStartCommand on the main thread and set flags that the worker checks after each step
 * returns.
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

public class Audio358441_PlaylistManager extends IntentService {
    /**
     * The trailing dot lets the action and broadcast names be appended directly, and the
     * preferences file name below is derived by dropping that dot.
     */
    private static final String PACKAGE_PREFIX = "net.mivorio.dev710560.app826776.Audio358441.PlaylistManager.";
    // Extras use a prefix without the "Audio358441." part
    private static final String EXTRA_PREFIX = "net.mivorio.dev710560.app826776.PlaylistManager.";
    static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Strips the final "." from PACKAGE_PREFIX, so the preferences file is named
     * "...Audio358441.PlaylistManager".
     */
    private static final String PREFS_PLAYLISTMANAGER = PACKAGE_PREFIX.substring(0,PACKAGE_PREFIX.length()-1);
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * These are volatile because the worker thread assigns them in onHandleIntent while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * This in-memory copy of the persisted status is what broadcastError and the NOT_LOADED
     * broadcast put in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * This field is static, so it outlives a single service instance and is shared with other
     * components through getCurrentPlaylist and setCurrentPlaylist. It is replaced only after a
     * successful load or expand.
     */
    private static Playlist currentPlaylist;

    public Audio358441_PlaylistManager() {
        super("Audio358441_PlaylistManager");
    }

    public static String getPackagePrefix() { return PACKAGE_PREFIX; }

    /**
     * The explicit 0 turns off the age check in loadPlaylist, because that check runs only when
     * max_age_millisecs > 0. A LOAD intent built without this extra gets the one-day default in
     * onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio358441_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // 0 = no age limit
        return intent;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key has never been written. setStatus stores only enum name()
     * strings, so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_PLAYLISTMANAGER,Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREFS_KEY_STATUS)) {
            String s = sp.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    /**
     * Saving requires a non-null playlist and a non-empty filename. If either is missing, or the
     * save throws IOException, control reaches the end with ERROR_SAVING, and an error broadcast
     * carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        PlaylistStatus saveStatus = PlaylistStatus.ERROR_SAVING;

        if (playlist != null && filename != null && filename.equals("") == false) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is persisted before the broadcast, so a receiver that calls readStatus
                // sees the final state.
                setStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                i.setAction(Audio358441_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(Audio358441_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(saveStatus);
        broadcastError(filename, null);
    }

    /**
     * The broadcast carries the current status name so receivers can tell failure kinds apart.
     * Callers must therefore call setStatus before this method.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null) i.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit() writes synchronously, so once this returns, readStatus from any component sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS_PLAYLISTMANAGER, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(PREFS_KEY_STATUS, status.name());
                ed.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null on every failure. NOT_FOUND, STALE and ERROR_LOADING are persisted here, and
     * only FRESH comes with a non-null result.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        PlaylistStatus error_status = PlaylistStatus.ERROR_LOADING;

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancellation or failure this returns without touching the status.
                // onHandleIntent's cancellation check then decides what gets reported.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                long time_loaded = loader.fileTimestamp;

                // For example, with max_age_millisecs = 86,400,000 (one day) and a file timestamp
                // two days old, age is 172,800,000, which is greater than the limit, so the result
                // is STALE. A negative age (timestamp in the future) is also treated as STALE.
                long age_millisecs = now - time_loaded;
                if (max_age_millisecs > 0) {
                    if (age_millisecs < 0 || age_millisecs > max_age_millisecs) {
                        error_status = PlaylistStatus.STALE;
                        setStatus(error_status);
                        return playlist;
                    }
                }
                playlist = loader.createPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent publishes currentPlaylist and sends
                // the LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            }
            catch (FileNotFoundException e) {
                error_status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(error_status);
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast in this service goes through this instance, which must exist before
        // onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {  // No closing with the saving thread
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  // Forces closing
                }
            }
        }

        // This cancels an expansion that is still queued or running when the service is torn down.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

	/**
	 * Intents are handled one at a time, in arrival order, on a single worker thread. A LOAD
	 * queued before an EXPAND therefore finishes, and sets currentPlaylist, before the expansion
	 * reads it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24*60*60*1000 = 86,400,000 ms applies only when the intent has no max-age extra.
                long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);   // 1 day by default

                // A null or empty filename is rejected before any loader is created, and the error
                // broadcast carries the null or empty name.
                if (filename == null || filename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, max_age_millisecs);
                    // Cancellation from any of the three sources takes precedence over the result.
                    // Even a playlist that did load is then not published as currentPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(Audio358441_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before sending, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // The attached status (STALE, NOT_FOUND or ERROR_LOADING, as set by
                        // loadPlaylist) tells receivers why nothing was loaded.
                        Intent i = new Intent();
                        i.setAction(Audio358441_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);

                // This takes a local snapshot, because the static field can be replaced through
                // setCurrentPlaylist while expansion is in progress.
                Playlist tmp_playlist = currentPlaylist;
                if (tmp_playlist != null) {
                    String playlist_id = tmp_playlist.playlistId;
                    // All four resource ids must be supplied. The default 0 is not a valid
                    // resource, and getStringArray throws Resources.NotFoundException for it.
                    int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    int descs_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    int track_types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename forces this to false. For a null filename,
                    // "".equals(null) is false, so the flag follows the extra, and savePlaylist
                    // later reports ERROR_SAVING.
                    boolean save_after_expanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tmp_playlist.playlistId);
                        return;
                    } else if (tmp_playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the current playlist's id and name, and the
                            // copied folder, source, shuffle and repeat settings carry over into
                            // the expanded playlist.
                            expander = new Playlist.PlaylistExpander(tmp_playlist.playlistId, tmp_playlist.playlistName);
                            if (expander != null) {
                                String[] files = resources.getStringArray(files_id);
                                String[] titles = resources.getStringArray(titles_id);
                                String[] descriptions = resources.getStringArray(descs_id);
                                String[] track_types = resources.getStringArray(track_types_id);

                                expander.audioFolder = tmp_playlist.audioFolder;
                                expander.source = tmp_playlist.source;
                                expander.shuffleMode = tmp_playlist.shuffleMode;
                                expander.repeatMode = tmp_playlist.repeatMode;

                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types, and the expander's result becomes a
                                // new Playlist object.
                                playlist = expander.addTracks(files, titles, descriptions, track_types).toPlaylist();
                            }
                        }
                    }

                    // After expansion, only the expander's own cancel state is checked here. The
                    // cancelled flag was tested just before the expander was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(Audio358441_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced after AudioService is notified and
                            // before receivers hear of the expansion.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(i);
                        }

                        // Saving runs after the EXPANDED broadcast and sends its own SAVED or
                        // error broadcast. The status moves from EXPANDED to SAVING to SAVED (or
                        // ERROR_SAVING).
                        if (save_after_expanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    // Expanding needs a previously loaded or set playlist. Without one, the error
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The saved object is whatever currentPlaylist holds now. A null playlist makes
                // savePlaylist report ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
		}
	}

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind queued work. The CANCEL intent still passes to super and is later
     * ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  // Forces closing
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf is called right after the flags are set, and onDestroy then cancels any
                // expander that is still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
