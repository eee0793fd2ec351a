/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, and reports each outcome as a local broadcast. A LOAD request reads a file through
 * Playlist.PlaylistLoader and keeps the result in the static currentPlaylist. EXPAND builds a new
 * playlist from four string-array resources plus the current playlist's settings, and may save it.
 * SAVE writes currentPlaylist to a file. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static query methods can report progress to any component. A CANCEL
 * request is acted on at once in onStartCommand, which flags the loader and expander that the
 * worker thread checks.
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

public class Audio358434_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "net.mivorio.dev710560.app826776.Audio358434.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev710560.app826776.Audio358434.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev710560.app826776.Audio358434.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev710560.app826776.Audio358434.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this app's process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
		"net.mivorio.dev710560.app826776.Audio358434.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"net.mivorio.dev710560.app826776.Audio358434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"net.mivorio.dev710560.app826776.Audio358434.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"net.mivorio.dev710560.app826776.Audio358434.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = 
		"net.mivorio.dev710560.app826776.Audio358434.PlaylistManager.broadcast.ERROR";

	/**
	 * The extra keys use a shorter prefix than the actions and broadcasts, so they do not start
	 * with getActionPrefix().
	 */
	public static final String EXTRA_FILENAME = "net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev710560.app826776.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "net.mivorio.dev710560.app826776.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev710560.app826776.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the SharedPreferences file that holds the persisted status under the key "STATUS".
	 */
	public static final String PREFS_NAME = "net.mivorio.dev710560.app826776.Audio358434.PlaylistManager";
	
	/**
	 * Static, so it outlives each service instance; it is set after a successful load or expand
	 * and read by SAVE and EXPAND.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Written by onStartCommand on the main thread while onHandleIntent reads it on the worker
	 * thread, hence volatile; once set it stays true for the life of this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the value persisted by setStatus; broadcasts take their EXTRA_STATUS from this
	 * field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio358434_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio358434_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Intent to load a playlist.
		Intent intent = new Intent(Audio358434_PlaylistManager.ACTION_LOAD, null, context, Audio358434_PlaylistManager.class);
		intent.putExtra(Audio358434_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(
			Audio358434_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
			0L);
		return intent;
	}
	
	/**
	 * Returns the prefix shared by the ACTION_ and BROADCAST_ strings.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev710560.app826776.Audio358434.PlaylistManager.";
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled or older than maxAgeMillisecs;
	 * the status records which.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Each call stores a new loader in the field so that onStartCommand and onDestroy can
		// cancel it mid-load.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the read.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If the loader was cancelled or failed without throwing, null is returned and
				// status keeps the value set before the call.
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
					long age = now - playlistLoader.fileTimestamp;
					// Example: now 10,000 and file timestamp 4,000 give age 6,000; with a max of
					// 5,000 the file is STALE, and with 0 or 6,000 it loads. A timestamp after now
					// gives a negative age, which is STALE unless the max is 0 or less.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent assigns currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so any component can check progress
	 * without the service instance; returns UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(Audio358434_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Error broadcasts carry the current status name so receivers can tell which failure occurred;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio358434_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio358434_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio358434_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio358434_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio358434_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Putting the saving loader in the field lets onStartCommand reach it, though
			// onDestroy skips it while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(Audio358434_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Audio358434_PlaylistManager.EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so the stored status is current before the next step runs on
	 * this thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(Audio358434_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These checks read the persisted status, which keeps a phase's last value, such as SAVED or
	 * STALE, until the next request changes it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is flagged cancelled only while it is loading or saving and status is not
		// SAVING, so a save under way is left to finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one queued intent at a time.
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio358434_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audio358434_PlaylistManager.EXTRA_FILENAME);
				// A missing extra defaults to 86,400,000 ms (24 hours), whereas createLoadIntent
				// always sends 0.
				final long maxAgeMillisecs = intent.getLongExtra(
					Audio358434_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
					86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked first, because a cancelled load also returns null
					// and would otherwise be reported as NOT_LOADED.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// Notify listeners.
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(Audio358434_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before sending so that receivers calling
							// getCurrentPlaylist see the new playlist.
							Audio358434_PlaylistManager.currentPlaylist = playlist;
							loadedIntent.putExtra(Audio358434_PlaylistManager.EXTRA_FILENAME, filename);
							loadedIntent.putExtra(Audio358434_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcaster.sendBroadcast(loadedIntent);
						}
					}
					else {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(Audio358434_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// EXTRA_STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed without throwing.
						loadedIntent.putExtra(Audio358434_PlaylistManager.EXTRA_STATUS, status.name());
						loadedIntent.putExtra(Audio358434_PlaylistManager.EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(loadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (Audio358434_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so the rest of this branch works from a single snapshot of the static
				// field.
				final Playlist currentPlaylist = Audio358434_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.playlistId;
					Playlist playlist = null;
					int filesResourceId = intent.getIntExtra(Audio358434_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(Audio358434_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(Audio358434_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(Audio358434_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(Audio358434_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes the empty-string test, so save then depends only on
					// the flag, and savePlaylist rejects the null name with ERROR_SAVING.
					boolean save = (!("".equals(saveFilename)) && intent.getBooleanExtra(Audio358434_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
					// A CANCEL that arrived before this request began ends it here without
					// building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.playlistId);
						return;
					}
					else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
								currentPlaylist.playlistId, currentPlaylist.playlistName);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								// The expanded playlist keeps the current playlist's folder,
								// source, shuffle and repeat settings; only the tracks come from
								// the resource arrays.
								playlistExpander.audioFolder = currentPlaylist.audioFolder;
								playlistExpander.source = currentPlaylist.source;
								playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
								playlistExpander.repeatMode = currentPlaylist.repeatMode;
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}
					// onStartCommand can cancel the expander during addTracks, and that
					// cancellation wins over a returned playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist; currentPlaylist is replaced only below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(Audio358434_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio358434_PlaylistManager.currentPlaylist = playlist;
							loadedIntent.putExtra(Audio358434_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcaster.sendBroadcast(loadedIntent);
						}
						// Saving runs after the EXPANDED broadcast, so listeners see the expansion
						// before SAVING or SAVED.
						if (save) {
							savePlaylist(playlist, saveFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Audio358434_PlaylistManager.ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and handles a null currentPlaylist or filename.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Audio358434_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(Audio358434_PlaylistManager.currentPlaylist, filename);
			}
			else if (Audio358434_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
		// a job already running on the worker thread instead of waiting behind it.
		if (intent != null && Audio358434_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping the service also runs onDestroy, which again cancels any loader or expander
			// still active.
			this.stopSelf();
		}
		// super still queues the CANCEL intent, and onHandleIntent later ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
