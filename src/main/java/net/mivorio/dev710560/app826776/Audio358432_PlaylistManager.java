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
 * Background service for loading, expanding and saving a playlist. Posts local broadcasts back to
 * any receiver for playlist loaded, not loaded, expanded, saved and error states.
 */
public class Audio358432_PlaylistManager extends IntentService {

    // The current playlist loaded or expanded by the service.
    private static Playlist currentPlaylist;

    /**
     * Request actions and broadcast actions share this prefix, and getActionPrefix hands it to
     * receivers for their filters, so changing it changes every action string on both sides.
     */
    private static final String ACTION_PREFIX =
            "net.mivorio.dev710560.app826776.Audio358432.PlaylistManager.";

    /**
     * Extra keys use a different prefix from the actions, so they cannot be built from
     * ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX =
            "net.mivorio.dev710560.app826776.PlaylistManager.";

    /**
     * This preferences file holds only PREF_STATUS, which lets other components read progress
     * through getStoredStatus.
     */
    private static final String PREFS_NAME =
            "net.mivorio.dev710560.app826776.Audio358432.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * The extra holds a maximum age in milliseconds. If it is missing, onHandleIntent uses one day
     * (86400000 = 24 * 60 * 60 * 1000). buildLoadIntent passes 0, which turns the check off.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String PREF_STATUS = "STATUS";

    /**
     * This is set on the main thread in onStartCommand and read on the worker thread. Nothing
     * shown resets it, so once it is set, every later load or expand on this instance ends as
     * cancelled.
     */
    private volatile boolean cancelRequested; // whether caller requested cancel

    // Playlist loader/expander instances need to be declared volatile to avoid clobbering between
    // threads.
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    // Current status of the service; also stored in shared preferences by setStatus.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio358432_PlaylistManager() {
        super("Audio358432_PlaylistManager");
    }

    /**
     * Builds an intent that loads a playlist via this service without any max age check.
     *
     * @param context   The context.
     * @param filename  The filename to load.
     * @return The load intent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // The explicit component and the action together route this request to the load branch of
        // onHandleIntent. A max age of 0 skips the staleness check in loadPlaylist.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio358432_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Gets a prefix for constructing filters for listening for intents from this service.
     *
     * @return The prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Does an actual load of the playlist (runs in the intent service thread)
     *
     * @param filename      The file containing the serialized playlist.
     * @param maxAgeMillis  How old the playlist may be; 0 or less means no age check.
     * @return The loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // Create a loader ...
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {

            // Load the playlist from file
            try {
                // Get time before load to check the playlist's age after
                long timeBeforeLoad = System.currentTimeMillis();

                // Load the playlist.
                playlistLoader.load(this, filename);

                // The age check runs only after a load that finished without cancel or error. A
                // cancelled or failed load returns null and leaves the status at LOADING.
                if (!playlistLoader.isCancelled() &&
                        !playlistLoader.hasFailed()) {

                    // Check age - return null (and status "STALE") if too old
                    long age = timeBeforeLoad - playlistLoader.fileTimestamp;
                    // A timestamp later than the start of the load gives a negative age, which
                    // also counts as stale. Example: max 86400000, saved 90000000 ms before the
                    // load, so the age exceeds the max and the status is STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // Extract the loaded playlist
                    playlist = playlistLoader.createPlaylist(this);

                    // Loaded new playlist - status FRESH
                    setStatus(PlaylistStatus.FRESH);

                    // Tell audio service to update itself to reflect the playlist which was loaded.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // A missing file is not an error here. The caller broadcasts PLAYLIST_NOT_LOADED
                // carrying NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Gets the status stored in shared preferences by the service.
     *
     * @param context   The context of the caller.
     * @return          The stored playlist manager status, or UNKNOWN if none is stored.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {

        // UNKNOWN is returned when the service has never stored a status.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Retrieve the global shared preferences.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                result = PlaylistStatus.valueOf(
                        prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Saves the playlist to a file.
     *
     * @param playlist      The playlist.
     * @param filename      The filename to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Check playlist and filename are OK ...
        if (playlist != null && filename != null && !"".equals(filename)) {
            // While the status is SAVING, onDestroy leaves the loader alone, so a write in
            // progress is not cancelled.
            setStatus(PlaylistStatus.SAVING);

            // Set up a loader/writer
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Broadcast intent for any receiver to handle
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Returning here skips ERROR_SAVING, which is reached for a null playlist, a null
                // or empty filename, or an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The error broadcast reads this status, so the status has to be set before broadcastError
        // runs.
        setStatus(PlaylistStatus.ERROR_SAVING);

        // Broadcast an error so that any error handling can be done.
        broadcastError(filename, null);
    }

    /**
     * The field is static, so it outlives any service instance. Expand and save act on whatever
     * was last set here or loaded.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The status lives both in the field, which broadcasts use, and in preferences, which other
     * components read. commit() writes synchronously, so a read right after this call sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Store status in shared prefs so that other components can see if load is done or not.
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read preferences rather than the field, so they work from outside the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here because an expansion may end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Every result goes out through this manager, so only receivers in the same process get
        // them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running load unless a save is under way, and cancel a running expansion.
        if (status != PlaylistStatus.SAVING) {
            // A loader is cancelled by setting its state directly, and that is skipped during
            // SAVING so a save is not dropped.
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // Each branch sets its status first, so anyone reading preferences sees the service as
            // busy before the work starts.
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                // Get the filename to load.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Get the max age parameter
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

                // A missing or empty filename is reported as an error, and no load is attempted.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Broadcast an error so that any error handling can be done.
                    broadcastError(filename, null);
                } else {
                    // The cancel check below runs after the load. A playlist that did load still
                    // ends as CANCELLED_LOADING and is not stored, even though AudioService has
                    // already been told about it.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Only broadcast playlist loaded (or not loaded) if load was not cancelled
                    if (cancelRequested ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Broadcast an error so that any error handling can be done.
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast an intent so that any receiver can handle the loaded playlist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast goes out, so receivers
                        // calling getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Playlist not found, too old or not loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: NOT_FOUND, STALE,
                        // ERROR_LOADING, or still LOADING after a loader error.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Taking a snapshot keeps the expansion on one playlist even if setCurrentPlaylist
                // runs meanwhile.
                Playlist playlistToExpand = currentPlaylist;

                String playlistId = null;
                Playlist playlist = null;

                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // This is the id from before the expansion, and it is the one carried by error
                    // broadcasts.
                    playlistId = playlistToExpand.playlistId;

                    // Get parameters for expanding the playlist ...
                    int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Get save file name and flag. (Only save if flag and filename are given).
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false.
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Only expand if playlist not cancelled
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlistToExpand != null) {
                        // Expand the current playlist
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlistToExpand.playlistId, playlistToExpand.playlistName);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(resIdFiles);
                                String[] titles = resources.getStringArray(resIdTitles);
                                String[] descriptions =
                                        resources.getStringArray(resIdDescriptions);
                                String[] trackTypes = resources.getStringArray(resIdTrackTypes);
                                // These four values are shared by reference with the playlist
                                // being expanded, not copied.
                                playlistExpander.audioFolder = playlistToExpand.audioFolder;
                                playlistExpander.source = playlistToExpand.source;
                                playlistExpander.shuffleMode = playlistToExpand.shuffleMode;
                                playlistExpander.repeatMode = playlistToExpand.repeatMode;
                                playlist = playlistExpander.addTracks(
                                        files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // A cancel takes precedence over a playlist that was already built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Expansion was cancelled - broadcast an error so that any error
                        // handling can be done.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Playlist updated

                        setStatus(PlaylistStatus.EXPANDED);

                        // Tell audio service to update itself to reflect the playlist which was expanded.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Playlist expanded. Broadcast an intent so that any receiver can handle this.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Also set current playlist to expanded one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save after expand if requested
                        if (saveAfterExpanding) {
                            // savePlaylist sets its own status
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Playlist not expanded - broadcast an error so that any error handling
                        // can be done.
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // This saves the static current playlist. If that playlist is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Get parameters for saving the playlist ...
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Save the playlist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancel here to ensure the loader is stopped ASAP (as opposed to waiting for
        // queuing and onHandleIntent).
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread, so cancellation reaches the running loader or expander
            // without waiting behind queued work.
            cancelRequested = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() with no start id stops the service at once. IntentService quits its
            // looper on destroy, so requests still queued are dropped.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Broadcasts an error intent with the current status so that any receiver can handle it.
     *
     * @param filename      Filename loading when error occurred (can be null)
     * @param oldPlaylistId The id of the old playlist (if populated, otherwise null).
     */
    private void broadcastError(String filename, String oldPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so each caller sets its status before calling.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (oldPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


}
