/*
 * Loads, expands and saves a Playlist on an IntentService worker thread and reports each outcome
 * as a LocalBroadcastManager broadcast. Each status change is kept in a volatile field and
 * committed to a private SharedPreferences file, so static helpers such as getStatus can read it
 * from any ContextWrapper without a service instance. The loaded or expanded playlist sits in a
 * static field, and EXPAND and SAVE work on it, so they depend on an earlier LOAD or
 * setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread, where it flags the
 * loader, the expander and the cancelled field that the worker checks.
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

public class Audio358427_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by a CANCEL intent; nothing shown resets it, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives the service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	public Audio358427_PlaylistManager() {
		super("Audio358427_PlaylistManager");
	}
	
	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String playlistName)
	{
		Intent intent = new Intent("net.mivorio.dev710560.app826776.Audio358427.PlaylistManager.action.LOAD", null, context, Audio358427_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME", playlistName);
		intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "net.mivorio.dev710560.app826776.Audio358427.PlaylistManager.";
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, and the status records which of
	 * these happened. Stale means a positive max age and a file timestamp that is either in the
	 * future or older than the limit: with 86400000 and a file 25 hours old, STALE. On cancel or
	 * hasFailed it returns without touching status, which stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) 
		{
			try 
			{
				// Captured before load, so the age is measured from the start of the request, not
				// from after the read.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;

				long age = now - loader.fileTimestamp;

				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist here, before onHandleIntent stores it in
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the value committed by setStatus and gives UNKNOWN when nothing is stored yet; valueOf
	 * throws if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("net.mivorio.dev710560.app826776.Audio358427.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Sends the current status name, so callers set the status before calling this; the filename
	 * and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev710560.app826776.Audio358427.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) 
			intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) 
			intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast; success ends in SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("net.mivorio.dev710560.app826776.Audio358427.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
					
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		// commit() writes synchronously on the calling thread, so a getStatus call made after this
		// returns sees the new value.
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences("net.mivorio.dev710560.app826776.Audio358427.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load or save is flagged cancelled unless the status is SAVING, so a save
		// already under way is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) 
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("net.mivorio.dev710560.app826776.Audio358427.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME");
				// Defaults to one day in milliseconds when the extra is missing; createLoadIntent
				// always supplies 0.
				long maxAge = intent.getLongExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel from any of the three sources reports CANCELLED_LOADING instead of
					// a result, even if a playlist was loaded.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("net.mivorio.dev710560.app826776.Audio358427.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Reached for a null result with no cancel; the status extra tells
							// why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
							// itself failed.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev710560.app826776.Audio358427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("net.mivorio.dev710560.app826776.Audio358427.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = getCurrentPlaylist();
				if (current != null) {
					String playlistId = current.playlistId;
					// All four array ids default to 0 and are passed straight to getStringArray,
					// so the intent must supply each of them.
					int filesResId = intent.getIntExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string check, so the save can still be
					// requested; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.playlistId);
						return;
					} else if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(current.playlistId, current.playlistName);
							if (expander != null) {
								String[] filesArr = resources.getStringArray(filesResId);
								String[] titlesArr = resources.getStringArray(titlesResId);
								String[] descriptionsArr = resources.getStringArray(descriptionsResId);
								String[] trackTypesArr = resources.getStringArray(trackTypesResId);
								
								// Carries the folder, source, shuffle and repeat settings over so
								// the expanded playlist keeps them.
								expander.audioFolder = current.audioFolder;
								expander.source = current.source;
								expander.shuffleMode = current.shuffleMode;
								expander.repeatMode = current.repeatMode;
								expanded = expander.addTracks(filesArr, titlesArr, descriptionsArr, trackTypesArr).toPlaylist();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist is passed here, and currentPlaylist is swapped
						// only afterwards.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev710560.app826776.Audio358427.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcastIntent.putExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Runs after the EXPANDED broadcast, so listeners see the expansion before
						// SAVING and SAVED.
						if (saveAfterExpanding) 
							savePlaylist(expanded, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("net.mivorio.dev710560.app826776.Audio358427.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here, on the main thread and before super queues the intent, so the cancel
			// reaches a load or expand already running. onHandleIntent has no branch for this
			// action, and stopSelf leads to onDestroy, which flags the loader and expander again.
			if ("net.mivorio.dev710560.app826776.Audio358427.PlaylistManager.action.CANCEL".equals(action)) {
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

		return super.onStartCommand(intent, flags, startId);
	}
}
