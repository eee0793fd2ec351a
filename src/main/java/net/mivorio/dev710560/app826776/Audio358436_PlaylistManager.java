/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Progress is kept in two places: the volatile status
 * field for this instance, and the STATUS string in private SharedPreferences, which the static
 * getStatus and is* helpers read from other components. The last loaded or expanded playlist lives
 * in the static currentPlaylist. EXPAND and SAVE take it as their input, so a LOAD or a
 * setCurrentPlaylist call must come first. CANCEL is caught in onStartCommand on the main thread
 * and reaches the worker through the shared cancelled, loader and expander fields.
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

public class Audio358436_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance. LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate; every broadcast this class sends goes through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Audio358436_PlaylistManager()
    {
        super("Audio358436_PlaylistManager");
    }

    /**
     * The max age is set to 0, which loadPlaylist treats as no age limit, so a file of any age is
     * accepted. Without this extra, the one-day default in onHandleIntent would apply.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("net.mivorio.dev710560.app826776.Audio358436.PlaylistManager.action.LOAD", null,
                context, Audio358436_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Action and broadcast names begin with this string; the extra keys do not, as they lack the
     * Audio358436 segment.
     */
    public static String getPrefix()
    {
        return "net.mivorio.dev710560.app826776.Audio358436.PlaylistManager.";
    }

    /**
     * Returns the playlist, or null. A failed or cancelled loader leaves the status as the caller
     * set it, a too-old file sets STALE, a missing file sets NOT_FOUND and other I/O errors set
     * ERROR_LOADING. AudioService is told of the playlist only when one is created.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        // Stored in the field before loading so that onStartCommand or onDestroy can mark it
        // cancelled while load runs.
        this.loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader loader = this.loader;

        if (loader != null)
        {
            try
            {
                // Taken before loading, so the age is measured from the start of this request.
                long start = System.currentTimeMillis();

                loader.load(this, filename);

                if ((!loader.hasFailed()) && (!loader.isCancelled()))
                {
                    // Example: with the one-day default of 86,400,000, a file stamped 7,200,000
                    // before start has that age and is accepted. A stamp later than start gives a
                    // negative age, which is rejected whenever the maximum is positive.
                    long age = start - loader.fileTimestamp;

                    // A positive maximum age rejects playlists that are too old
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException exception)
            {
                // Caught ahead of the general IOException handler, of which it is a subclass, so a
                // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException exception)
            {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component with a ContextWrapper can query
     * it. Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("net.mivorio.dev710560.app826776.Audio358436.PlaylistManager", Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains("STATUS")))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * The broadcast carries the current status field, so callers set the specific error status
     * before calling this. Filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev710560.app826776.Audio358436.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Installs the playlist that a later EXPAND or SAVE will work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save each end in
     * ERROR_SAVING and an ERROR broadcast. Only a completed save sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;

        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the loader field so that a CANCEL arriving during the save can reach it.
            // onDestroy leaves it alone while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            Playlist.PlaylistLoader loader = this.loader;

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                }
                catch (IOException exception)
                {
                    exception.printStackTrace();
                }
            }
        }

        if (saved)
        {
            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev710560.app826776.Audio358436.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME", filename);

            localBroadcastManager.sendBroadcast(intent);
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory field and persists the enum name. commit writes synchronously, so a
     * getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev710560.app826776.Audio358436.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status rather than the instance field, so it reflects the latest
     * setStatus of whichever instance ran.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // onCreate runs before any intent is delivered, so the manager exists before
        // onHandleIntent sends anything.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader still loading or saving is marked cancelled unless the status is SAVING, so a
        // save under way is allowed to continue.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) &&
                ((this.loader.isLoading()) || (this.loader.isSaving())))
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // An expander that is running or still pending is cancelled as well.
        if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
            this.expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread and receives queued intents one by one, in order of arrival.
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("net.mivorio.dev710560.app826776.Audio358436.PlaylistManager.action.LOAD".equals(action))
            {
                // Set first so that status readers see the load as under way. loadPlaylist keeps
                // this value when the loader fails or is cancelled without throwing.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the default is 1000 * 60 * 60 * 24 = 86,400,000 ms,
                // one day. createLoadIntent always supplies 0 instead.
                final long maxAgeMillis = intent.getLongExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

                if ((filename != null) && (!"".equals(filename)))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any sign of cancellation reports CANCELLED_LOADING instead of a loaded or
                    // not-loaded result: the flag, a cancelled loader, or a cancelled expander.
                    if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) &&
                            ((this.expander == null) || (!this.expander.isCancelled())))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("net.mivorio.dev710560.app826776.Audio358436.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast is sent, so receivers calling
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);

                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev710560.app826776.Audio358436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status that loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader failed without throwing.
                            broadcastIntent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME", filename);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // Reached when the filename is null or empty; nothing is loaded.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("net.mivorio.dev710560.app826776.Audio358436.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied into a local so the rest of this branch works on one playlist even if the
                // static field is replaced meanwhile.
                final Playlist currentPlaylist = Audio358436_PlaylistManager.currentPlaylist;

                if (currentPlaylist != null)
                {
                    final String playlistId = currentPlaylist.playlistId;
                    Playlist expandedPlaylist = null;

                    // All four IDs default to 0 when absent. Each must name a string-array
                    // resource, since all four arrays are read and passed together to addTracks.
                    final int filesResId = intent.getIntExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a null filename passes this test. savePlaylist
                    // then rejects it and reports ERROR_SAVING.
                    boolean shouldSave = ((!"".equals(filename)) &&
                            (intent.getBooleanExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

                    // If a CANCEL has already arrived, expansion is skipped, CANCELLED_EXPANDING
                    // is reported, and the return ends this request.
                    if (!this.cancelled)
                    {
                        if (currentPlaylist != null)
                        {
                            final Resources resources = getResources();

                            if (resources != null)
                            {
                                // Stored in the field so that a CANCEL handled in onStartCommand
                                // can call cancel on it while addTracks runs.
                                this.expander = new Playlist.PlaylistExpander(currentPlaylist.playlistId, currentPlaylist.playlistName);
                                if (this.expander != null)
                                {
                                    final String[] files = resources.getStringArray(filesResId),
                                            titles = resources.getStringArray(titlesResId),
                                            descriptions = resources.getStringArray(descriptionsResId),
                                            trackTypes = resources.getStringArray(trackTypesResId);

                                    final Playlist.PlaylistExpander expander = this.expander;
                                    // Copies these settings so the expanded playlist keeps the
                                    // folder, source, shuffle and repeat modes of the one it
                                    // extends.
                                    expander.audioFolder = currentPlaylist.audioFolder;
                                    expander.source = currentPlaylist.source;
                                    expander.shuffleMode = currentPlaylist.shuffleMode;
                                    expander.repeatMode = currentPlaylist.repeatMode;

                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
                                }
                            }
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.playlistId);
                        return;
                    }

                    // Checked after addTracks, so a cancel during expansion discards the result
                    // even when a playlist was built.
                    if ((this.expander != null) && (this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is notified of the expanded playlist while
                            // currentPlaylist still holds the one from before expansion.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("net.mivorio.dev710560.app826776.Audio358436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio358436_PlaylistManager.currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);

                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs after the EXPANDED broadcast, on the same worker
                            // thread. Its SAVED or ERROR_SAVING status then replaces EXPANDED.
                            if (shouldSave)
                                savePlaylist(expandedPlaylist, filename);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    // There is no current playlist, so neither a filename nor a playlist ID is put
                    // in the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("net.mivorio.dev710560.app826776.Audio358436.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again itself and reports ERROR_SAVING when
                // currentPlaylist is null.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio358436_PlaylistManager.currentPlaylist,
                        intent.getStringExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME"));
            }
            else if ("net.mivorio.dev710560.app826776.Audio358436.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * These fields are written by onStartCommand and onDestroy on the main thread and read by the
     * worker thread. volatile makes each write visible to the other thread without locking.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile boolean cancelled;

    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once instead of waiting behind the running request. stopSelf asks for the
        // service to stop, which leads to onDestroy. super still queues the CANCEL intent, and
        // onHandleIntent does nothing with it.
        if ((intent != null) && ("net.mivorio.dev710560.app826776.Audio358436.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            this.cancelled = true;

            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (this.expander != null)
                this.expander.cancel();

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
