/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome with a local broadcast. Each step records a PlaylistStatus both in an instance
 * field and in private SharedPreferences, so static helpers can query progress without holding the
 * service. A successful load or expansion replaces the static currentPlaylist, which a later
 * expand or save then reads; a save can also run right after an expansion. Cancel requests bypass
 * the queue in onStartCommand and set flags that the worker checks after loading and around
 * expansion.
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

public class Audio358439_PlaylistManager extends IntentService {
    /**
     * Request actions accepted by onHandleIntent; only LOAD has a builder here, so the others must
     * be put together by callers with the matching extras.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev710560.app826776.Audio358439.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev710560.app826776.Audio358439.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev710560.app826776.Audio358439.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev710560.app826776.Audio358439.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "net.mivorio.dev710560.app826776.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "net.mivorio.dev710560.app826776.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
        "net.mivorio.dev710560.app826776.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "net.mivorio.dev710560.app826776.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "net.mivorio.dev710560.app826776.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "net.mivorio.dev710560.app826776.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "net.mivorio.dev710560.app826776.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
        "net.mivorio.dev710560.app826776.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PLAYLIST_MANAGER_PREFS =
        "net.mivorio.dev710560.app826776.Audio358439.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_PREFIX =
        "net.mivorio.dev710560.app826776.Audio358439.PlaylistManager.";
    /**
     * Outgoing broadcast actions all share ACTION_PREFIX, which getActionPrefix exposes so
     * receivers can match them.
     */
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * In-memory copy of the last status written by setStatus; onDestroy and the broadcast extras
     * read it instead of the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is the hand-off point between a load and a
     * later expand or save request.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set on the main thread by onStartCommand and read by the worker thread, hence volatile;
     * nothing in this class clears it again.
     */
    private volatile boolean cancelled;
    /**
     * Kept as fields so onStartCommand and onDestroy can reach the object the worker is currently
     * using and cancel it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private LocalBroadcastManager broadcastManager;


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio358439_PlaylistManager() {
        super("Audio358439_PlaylistManager");
    }

    /**
     * These checks read the persisted status, so they reflect the last step recorded even when no
     * service instance is alive.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio358439_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
     * when maxAgeMillis is greater than 0.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio358439_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Falls back to UNKNOWN when nothing is stored. The stored text must be an enum constant name,
     * or valueOf throws; setStatus only ever writes names.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            s = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers registered inside this
        // app's process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader doing a save is not flagged as cancelled while the status is SAVING, so the
        // write is left to finish. An expander that is running or pending is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is recorded before any checks so that readStatus reports LOADING while
                // the file is being read.
                setStatus(PlaylistStatus.LOADING);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a limit of 86,400,000 ms (one day); createLoadIntent
                // always supplies 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (file != null && !"".equals(file)) {
                    Playlist playlist = loadPlaylist(file, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that did load is
                    // dropped if cancel arrived during the load.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, file);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else {
                        // A null result without cancellation means loadPlaylist has already set
                        // STALE, NOT_FOUND or ERROR_LOADING, and that name goes out as the status
                        // extra.
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, file);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always works on the playlist from the last successful load or
                // expansion, not on anything carried in the intent.
                final Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                String playlistID = null;
                if (playlist != null) {
                    playlistID = playlist.playlistId;
                    // Resource IDs default to 0 when absent, which getStringArray below cannot
                    // resolve, so callers must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String file = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both a non-empty filename and the flag. A null filename still
                    // passes this test but is then rejected inside savePlaylist.
                    final boolean saveAfterExpanding = !"".equals(file) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts ends the request without
                    // building an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        newPlaylist = null;
                        return;
                    }
                    else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // A new expander copies the source playlist's ID, name, folder, source
                            // and playback modes, and the four resource arrays are added to it as
                            // tracks.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.playlistName);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.audioFolder = playlist.audioFolder;
                                playlistExpander.source = playlist.source;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.repeatMode = playlist.repeatMode;
                                Playlist expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
                                newPlaylist = expandedPlaylist;
                            }
                        }
                    }
                    // Checked again after addTracks, because onStartCommand may cancel the
                    // expander while it is running.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the static playlist is replaced and the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
                            broadcastManager.sendBroadcast(i);
                        }
                        // The save runs on the same worker call, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, file);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this request is handled; if it is
                // null, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, file);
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
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop; the worker itself only notices the flags at its next
                // check.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, including the cancel intent, which
        // is then ignored there.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String file, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        try {
            // The time is taken before loading, so a slow read does not add to the computed age.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, file);
            // A cancelled or failed load returns null without changing the status, so LOADING
            // remains until the caller records something else.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                return null;
            }
            else {
                // If the timestamp is 90,000,000 ms before now and the limit is 86,400,000, the
                // playlist is STALE. A negative age, meaning a timestamp after now, is also STALE.
                final long age = now - playlistLoader.fileTimestamp;
                // Staleness is judged only from the loader's fileTimestamp; the playlist is built
                // only after this check passes.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist p = playlistLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(p);
                return p;
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException has to be caught before IOException, its superclass, so that a
            // missing file gets its own NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to the
     * ERROR_SAVING report at the end; only a successful save returns early.
     */
    private void savePlaylist(final Playlist playlist, final String file) {
        if (playlist != null && file != null && !"".equals(file)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces any earlier one in the field, so a later cancel or onDestroy
            // acts on this save.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, file);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(ACTION_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, file);
                broadcastManager.sendBroadcast(i);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(file, null);
    }

    /**
     * commit writes synchronously, so the new status is stored before the next step runs and
     * before any broadcast is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(STATUS_KEY, status.name());
                e.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so every caller calls setStatus first; file and
     * playlist ID extras are added only when not null.
     */
    private void broadcastError(String file, String playlistID) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (file != null) {
            i.putExtra(EXTRA_FILENAME, file);
        }
        if (playlistID != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(i);
    }
}
