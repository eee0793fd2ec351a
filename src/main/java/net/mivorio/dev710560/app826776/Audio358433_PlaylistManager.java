/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step's progress is written by setStatus
 * as a PlaylistStatus name into private shared preferences, so the static readStatus helpers can
 * query it from any ContextWrapper, and it is also kept in the volatile status field for broadcast
 * extras. The static currentPlaylist is replaced by a successful load or expand broadcast and is
 * the input to expand and save. A cancel intent is handled on the main thread in onStartCommand,
 * which marks the live loader as CANCELLED and calls cancel on the expander that the worker is
 * using.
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

public class Audio358433_PlaylistManager extends IntentService
{

	public static final String ACTION_LOAD = "net.mivorio.dev710560.app826776.Audio358433.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "net.mivorio.dev710560.app826776.Audio358433.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "net.mivorio.dev710560.app826776.Audio358433.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "net.mivorio.dev710560.app826776.Audio358433.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev710560.app826776.Audio358433.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev710560.app826776.Audio358433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev710560.app826776.Audio358433.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev710560.app826776.Audio358433.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "net.mivorio.dev710560.app826776.Audio358433.PlaylistManager.broadcast.ERROR";

	/**
	 * Every ACTION_ and BROADCAST_ string above starts with this prefix, but the EXTRA_ keys below
	 * do not; getActionPrefix exposes it.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev710560.app826776.Audio358433.PlaylistManager.";

	/**
	 * Private shared preferences file where setStatus stores the status and readStatus reads it
	 * back, so the status is visible outside this service instance.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev710560.app826776.Audio358433.PlaylistManager";

	public static final String EXTRA_FILENAME = "net.mivorio.dev710560.app826776.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev710560.app826776.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev710560.app826776.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev710560.app826776.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "net.mivorio.dev710560.app826776.PlaylistManager.extra.STATUS";

	private static final String KEY_STATUS = "STATUS";


	/**
	 * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and broadcastPlaylistNotLoaded
	 * copy it into EXTRA_STATUS, and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing in this class resets it, so once a cancel arrives every later check in this service
	 * instance sees true.
	 */
	private volatile boolean cancelled;


	/**
	 * Static so it outlives a single service instance; load and expand broadcasts replace it, and
	 * ACTION_SAVE and ACTION_EXPAND read it.
	 */
	private static Playlist currentPlaylist;


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, which needs a positive limit;
	 * an intent built without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio358433_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; stored values come from
	 * PlaylistStatus.name() in setStatus, so valueOf maps them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS))
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Handled here on the main thread because IntentService runs intents one after
			// another, so onHandleIntent would only see the cancel after the running job had
			// finished.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				// cancel the loader and the expander if we have them
				Playlist.PlaylistLoader ld = loader;
				if (ld != null)
					ld.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				Playlist.PlaylistExpander ex = expander;
				if (ex != null)
					ex.cancel();
				stopSelf();
			}
		}
		// Passing the intent to super queues it, so a cancel also reaches onHandleIntent later,
		// where it is a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	public Audio358433_PlaylistManager()
	{
		super("Audio358433_PlaylistManager");
	}

	@Override
	public void onDestroy()
	{
		// cancel the loader if we have one and it's running, unless the playlist is being saved
		if (status != PlaylistStatus.SAVING)
		{
			Playlist.PlaylistLoader ld = loader;
			if (ld != null && (ld.isLoading() || ld.isSaving()))
			{
				ld.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// also stop the expander if we have one and it's pending or running
		Playlist.PlaylistExpander ex = expander;
		if (ex != null)
			if (ex.isRunning() || ex.isPending())
				ex.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename;
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename goes straight to ERROR_LOADING; broadcastError then
				// leaves out the filename extra if it is null.
				if (filename != null && !"".equals(filename))
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel can come from the flag, the loader's state or an expander left from
					// an earlier expand in this instance, and any of these gives
					// CANCELLED_LOADING. Otherwise a null result is broadcast as not loaded,
					// carrying the status loadPlaylist left behind: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when the loader reported a failure.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
						if (loadedPlaylist != null)
							broadcastPlaylistLoaded(loadedPlaylist, filename);
						else
							broadcastPlaylistNotLoaded(filename);
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				return;
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// With no current playlist the branch below is skipped and the request ends at
				// ERROR_EXPANDING with a null playlist id.
				Playlist currentPlaylist = getCurrentPlaylist();
				String playlistId = null;
				if (currentPlaylist != null)
				{
					playlistId = currentPlaylist.playlistId;
					Resources resources = null;
					// A missing extra gives 0, which is not a valid resource id, so getStringArray
					// would throw Resources.NotFoundException, which this method does not catch.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename disables the save. A null filename passes this test,
					// and savePlaylist then rejects it: for example, a null filename with the
					// extra set to true ends in ERROR_SAVING and an error broadcast.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// Covers a cancel that arrived before any expansion work started.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.playlistId);
						return;
					}
					else
					{
						if (currentPlaylist != null)
						{
							resources = getResources();
							if (resources != null)
							{
								// Stored in the field before addTracks() runs, so onStartCommand and
								// onDestroy can cancel it mid-run.
								expander = new Playlist.PlaylistExpander(currentPlaylist.playlistId, currentPlaylist.playlistName);
								if (expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									// The expanded playlist inherits folder, source, shuffle and
									// repeat settings from the current one; only the tracks come
									// from the resource arrays.
									expander.audioFolder = currentPlaylist.audioFolder;
									expander.source = currentPlaylist.source;
									expander.shuffleMode = currentPlaylist.shuffleMode;
									expander.repeatMode = currentPlaylist.repeatMode;

									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
								}
							}
						}
					}

					// A cancel takes precedence even when addTracks still produced a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						// The order is: status EXPANDED, AudioService notified, then a broadcast
						// that also makes the result the current playlist, then an optional save
						// that moves the status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
							broadcastPlaylistExpanded(expandedPlaylist);

						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;

			}
			else if (ACTION_SAVE.equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static current playlist is; a null playlist or filename ends
				// in ERROR_SAVING with an error broadcast.
				savePlaylist(currentPlaylist, filename);
				return;
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// do nothing, this should be handled by onStartCommand
			}
		}
	}

	/**
	 * commit writes synchronously on the worker thread, so the stored status is in place before
	 * any broadcast that follows this call.
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(KEY_STATUS, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns null on cancel, error, stale, not found or IOException. The cancel and hasFailed path
	 * leaves the status as LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
	{
		Playlist playlist = null;
		PlaylistStatus playlistStatus;
		long fileAgeMillisecs;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before load, so the file's age is measured from the start of
				// the load.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;

				fileAgeMillisecs = timeNow - loader.fileTimestamp;
				// Example: with the one-day limit of 86400000 ms, a file timestamped 90000000 ms
				// ago is STALE. A timestamp in the future gives a negative age, which is also
				// treated as stale, while a limit of 0 skips this check.
				if (maxAgeInMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeInMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told about the playlist before onHandleIntent sends the loaded
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);

				return playlist;
			}
			catch (FileNotFoundException e)
			{
				playlistStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				playlistStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only after an exception; the method then returns null.
			setStatus(playlistStatus);
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader and stores it in the loader field. onDestroy leaves it
	 * running because the status is SAVING. It ends either in SAVED with a saved broadcast, or in
	 * ERROR_SAVING with an error broadcast on invalid input or IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Carries the current status name so receivers can tell which step failed and why; the
	 * filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The static playlist is replaced before the broadcast is sent, so a receiver calling
		// getCurrentPlaylist gets the expanded playlist.
		setCurrentPlaylist(expandedPlaylist);
		intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status here is whatever loadPlaylist set, which tells receivers whether the file was
		// stale, missing or unreadable.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// As with expansion, the current playlist is set before sending, so receivers can read it
		// right away.
		setCurrentPlaylist(loadedPlaylist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

}
