/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, chosen by each intent's action in onHandleIntent. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll it through readStatus and the is... helpers. Results go out as local broadcasts named
 * with the action prefix. A loaded or expanded playlist becomes the static currentPlaylist that
 * later EXPAND and SAVE intents read, so those two need an earlier LOAD or setCurrentPlaylist.
 * CANCEL is caught in onStartCommand on the main thread and flags the active loader and expander.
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

public class Audio358431_PlaylistManager extends IntentService{
    public Audio358431_PlaylistManager(){ super("Audio358431_PlaylistManager"); }

    /**
     * Written on the main thread by a CANCEL intent and read by the worker thread after a load and
     * before an expand; volatile so the worker sees the write.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; onDestroy reads it to decide whether running
     * work may be cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for the load or save in progress so that onStartCommand and onDestroy can
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private static final String actionPrefix = "net.mivorio.dev710560.app826776.Audio358431.PlaylistManager.";
    private static final String PREFS_NAME = "net.mivorio.dev710560.app826776.Audio358431.PlaylistManager";

    private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

    private static final String EXTRA_FILENAME = "net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev710560.app826776.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev710560.app826776.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev710560.app826776.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 86400000 ms is 24 hours, used only when a LOAD intent has no max-age extra; a value of 0, as
     * createLoadIntent sends, turns the age check in loadPlaylist off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives a service instance that is destroyed once its queue empties, and the
     * next EXPAND or SAVE intent can still find it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix(){ return actionPrefix; }

    @Override public void onCreate(){
        super.onCreate();
        // Created here because every broadcast sent from onHandleIntent, broadcastError and
        // savePlaylist goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy(){
        if(status == PlaylistStatus.SAVING){
            // a save in progress is left to finish
        } else {
            // A load or save still running is flagged by writing its state directly; loadPlaylist
            // later sees this through isCancelled and returns null.
            if(loader != null && (loader.isLoading() || loader.isSaving()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override protected void onHandleIntent(Intent workIntent){
        if(workIntent == null)
            return;

        final String action = workIntent.getAction();

        if(ACTION_LOAD.equals(action)){
            setStatus(PlaylistStatus.LOADING);
            String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
              DEFAULT_MAX_AGE_MILLISECS);
            // A missing or empty filename fails at once with ERROR_LOADING, and no loader is
            // created.
            if(filename == null || "".equals(filename)){
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }else{
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after loading returns, so a CANCEL that arrives mid-load
                // discards even a playlist that did load; an expander left cancelled by an earlier
                // EXPAND also counts.
                if(cancelled
                  || (loader != null && loader.isCancelled())
                  || (expander != null && expander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }else if(loadedPlaylist != null){
                    if(loadedPlaylist != null){
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }else{
                    // No playlist and no cancel: loadPlaylist has left the reason in status
                    // (STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the loader only
                    // reported failure), which goes out as EXTRA_STATUS.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if(ACTION_EXPAND.equals(action)){
            // Expanding appends the tracks from four string-array resources to currentPlaylist,
            // and can then save the result.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist originalPlaylist = currentPlaylist;
            boolean shouldSaveAfter = false;
            Playlist expandedPlaylist = null;
            String id = null;
            int filesResID = 0, titlesResID = 0, descrsResID = 0, typesResID = 0;
            String filename = null;
            if(originalPlaylist != null){
                id = originalPlaylist.playlistId;
                filesResID = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResID = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descrsResID = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                typesResID = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // A null filename still reads the save flag, because "".equals(null) is false;
                // savePlaylist then reports ERROR_SAVING for it.
                if(!"".equals(filename))
                    shouldSaveAfter = workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            if(originalPlaylist == null){
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if(cancelled){
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.playlistId);
                return;
            }else if(originalPlaylist != null){
                final Resources resources = this.getResources();
                if(resources != null){
                    this.expander = new Playlist.PlaylistExpander(
                      originalPlaylist.playlistId, originalPlaylist.playlistName);
                    if(this.expander != null){
                        // Each of the four resource-ID extras must name a string array for these
                        // lookups to succeed.
                        final String[] files = resources.getStringArray(filesResID);
                        final String[] titles = resources.getStringArray(titlesResID);
                        final String[] descrs = resources.getStringArray(descrsResID);
                        final String[] types = resources.getStringArray(typesResID);
                        // Folder, source, shuffle and repeat settings are copied so that the
                        // expanded playlist plays like the original.
                        expander.audioFolder = originalPlaylist.audioFolder;
                        expander.source = originalPlaylist.source;
                        expander.shuffleMode = originalPlaylist.shuffleMode;
                        expander.repeatMode = originalPlaylist.repeatMode;
                        expandedPlaylist = expander.addTracks(
                          files, titles, descrs, types).toPlaylist();
                    }
                }
            }
            // A cancelled expander wins over any result it produced.
            if(expander != null && expander.isCancelled()){
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
            }else if(expandedPlaylist != null){
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist before currentPlaylist is replaced
                // and the broadcast goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if(expandedPlaylist != null){
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(actionPrefix +
                      "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save runs on the same worker thread, so status moves from EXPANDED to SAVING
                // and then to SAVED or ERROR_SAVING, each with its own broadcast.
                if(shouldSaveAfter){
                    savePlaylist(expandedPlaylist, filename);
                }
            }else{
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        } else if(ACTION_SAVE.equals(action)){
            setStatus(PlaylistStatus.SAVING);
            // The save uses whatever currentPlaylist holds when this intent is handled, not when
            // it was sent.
            Playlist playlist = currentPlaylist;
            String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if(ACTION_CANCEL.equals(action)){
            // cancelling is handled in onStartCommand()
        }
    }

    /**
     * Sends the generic ERROR broadcast carrying the current status name, so callers set the
     * status first; the filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String id){
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(actionPrefix + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(id != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void savePlaylist(Playlist playlist, String filename){
        // A null playlist, or a null or empty filename, fails without creating a loader.
        if((playlist == null) || (filename == null) || ("".equals(filename))){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }else{
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field makes this save the one that a CANCEL or onDestroy can
            // reach; onDestroy leaves it running while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null){
                return;
            }else{
                try{
                    // An IOException thrown here skips the SAVED status and the success broadcast
                    // and reports ERROR_SAVING instead.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch(IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns null on any failure and leaves the reason in status; a playlist is returned only
     * when the file loads and is fresh enough.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        boolean interrupted = false;
        if(loader != null){
            try{
                // The age is measured from the moment loading starts, not from when it ends.
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null without changing the status, which stays
                // LOADING.
                interrupted = loader.isCancelled() || loader.hasFailed();
                if(!interrupted){
                    long age = startTime - loader.fileTimestamp;
                    // Example: with the 86400000 ms default and a file stamped 25 hours before the
                    // start, the age is 90000000, which is over the limit, so the result is STALE.
                    // A timestamp in the future gives a negative age and is stale too.
                    if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)){
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }catch(FileNotFoundException e){
                setStatus(PlaylistStatus.NOT_FOUND);
            }catch(IOException e){
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void setStatus(PlaylistStatus newStatus){
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously on the calling thread, so the stored status is on
                // disk before the next step runs.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist(){ return currentPlaylist; }

    /**
     * Runs on the main thread as soon as the intent arrives, before it is queued, so a CANCEL can
     * reach work that onHandleIntent is running; the CANCEL intent is still queued and then
     * ignored there.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId){
        if(intent != null){
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)){
                cancelled = true;
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String filename){
        final Intent msgIntent = new Intent(ACTION_LOAD, null,
          context, Audio358431_PlaylistManager.class);
        msgIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 skips the staleness check, so loads started through this helper accept a
        // file of any age.
        msgIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return msgIntent;
    }

    static boolean isExpanding(ContextWrapper context){
        // The stored status keeps its last value after the service stops, so these helpers report
        // the last recorded step.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // UNKNOWN is returned when nothing is stored; setStatus writes only enum names, so valueOf
        // maps the stored string back to a constant.
        if(prefs != null && prefs.contains("STATUS"))
            rc = PlaylistStatus.valueOf(
              prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return rc;
    }
}
