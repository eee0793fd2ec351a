/*
 * Exercises the Audio358433 screen end to end on a 900dp-tall screen: listing, playback controls,
 * reopening, track info, sharing and downloading to the cache. One AudioService and one
 * AudioCacheService are created before each test and handed over through StartApp. Nothing is
 * delivered to a service automatically: runServices drains the intents the app started and gives
 * each one to its service, recording the short action names sent to Audio358433_PlaylistManager.
 * Each test calls open() first, and then a helper such as click, tapRow or contextAction, each of
 * which runs the services again afterwards. tearDown destroys the screen, the cache service and
 * any stream server.
 */
package net.mivorio.dev710560.app826776;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio358433 screen as the launcher opens it, with the real audio and cache services bound. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class Audio358433Test
{
	private static final String P = "net.mivorio.dev710560.app826776.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Last segment of each action sent to Audio358433_PlaylistManager since the latest open(), in
	 * order, such as "LOAD".
	 */
	private final List<String> managerActions = new ArrayList<>();
	private AudioService audio;
	private AudioCacheService cache;
	private ServiceController<AudioCacheService> cacheController;
	private ActivityController<Audio358433> controller;
	private Audio358433 screen;
	/**
	 * Only set by the download test; tearDown stops it if it was started.
	 */
	private StreamServer server;

	@Before
	public void bindServices()
	{
		// Every media source reports a 10000 ms duration, which the time label shows as "0:10".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Async tasks run inline on the calling thread, so a track-info lookup finishes inside the
		// action that starts it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		audio = Robolectric.buildService(AudioService.class).create().get();
		// The controller is kept so tearDown can destroy this service.
		cacheController = Robolectric.buildService(AudioCacheService.class).create();
		cache = cacheController.get();
		StartApp.handAudioServices(app, audio, cache);
	}

	@After
	public void tearDown()
	{
		// Their receivers stay with the process-wide LocalBroadcastManager until they end.
		if (!screen.isDestroyed())
			controller.pause().stop().destroy();
		cacheController.destroy();
		// Clears the data sources and the descriptor transform a test registered, so the next test
		// starts with none.
		DataSource.reset();
		if (server != null)
			server.stop();
	}

	/** Opens the screen and runs what it asks of its playlist manager and the services. */
	private void open()
	{
		// Clearing here means a reopen sees only its own actions, such as "[LOAD, SAVE]".
		managerActions.clear();
		controller = Robolectric.buildActivity(Audio358433.class).setup();
		screen = controller.get();
		runServices();
	}

	private void runServices()
	{
		idle();
		// The main looper is idled before the first poll and after each intent, because handling
		// one intent can post work that starts further services; the loop ends once no started
		// intent remains.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle())
		{
			String service = intent.getComponent().getClassName();
			// AudioService and AudioCacheService go to the single instances made in bindServices,
			// so state carries over between calls.
			if (service.equals(AudioService.class.getName()))
				audio.onStartCommand(intent, 0, 1);
			else if (service.equals(AudioCacheService.class.getName()))
			{
				// Robolectric lists the binding intent too.
				if (intent.getAction() != null)
					cache.onStartCommand(intent, 0, 1);
			}
			else
			{
				// The action's text after its last dot is kept, so an action ending in
				// ".action.EXPAND" is recorded as "EXPAND".
				if (service.equals(Audio358433_PlaylistManager.class.getName()))
					managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
				try
				{
					// Every other component is taken to be an IntentService and is built fresh for
					// this one intent and handled synchronously.
					Robolectric.buildIntentService(Class.forName(service).asSubclass(IntentService.class), intent).create().handleIntent();
				}
				catch (ClassNotFoundException e)
				{
					// An unknown class name fails the test instead of being skipped.
					throw new AssertionError(e);
				}
			}
		}
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private RecyclerView list()
	{
		return screen.findViewById(R.id.recycler);
	}

	private String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id)
	{
		screen.findViewById(id).performClick();
		runServices();
	}

	private void tapRow(int position)
	{
		list().findViewHolderForAdapterPosition(position).itemView.performClick();
		runServices();
	}

	/** Long-presses the row and picks the context menu item of the group (the screen's items and the adapter's). */
	private void contextAction(int position, int group)
	{
		// A real context menu is built and filled by the row's view, as a long press would fill
		// it.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			// The group decides the action: 6 opens track info, 4 shares and 11 downloads to the
			// cache, as the tests below show; the first matching item is chosen.
			if (item.getGroupId() == group)
			{
				// The screen must report the item as handled, or the test fails.
				assertTrue(screen.onContextItemSelected(item));
				runServices();
				return;
			}
		}
		throw new AssertionError("no context item of group " + group);
	}

	private String dialogText(int id)
	{
		View view = ShadowDialog.getLatestDialog().findViewById(id);
		// A hidden field yields null, so a test can tell a missing tag apart from an empty one.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void openListsTheTracksOfItsArrays()
	{
		open();
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Remote tone", ((TextView) list().findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row_title)).getText());
		// On a first open there is no saved playlist, so the manager is asked to LOAD and then to
		// EXPAND.
		assertEquals("[LOAD, EXPAND]", managerActions.toString());
		// The playlist held by the service is identified by the screen's class name.
		assertEquals(screen.getClass().getName(), audio.getPlaylist().playlistId);
	}

	@Test
	public void reopenLoadsThePlaylistFromItsSavedFile()
	{
		open();
		tapRow(1);
		// Running the services after destroying lets the requests made on closing finish before
		// the reopen.
		controller.pause().stop().destroy();
		runServices();
		// The service goes on to the next track while the screen is closed.
		audio.onStartCommand(new Intent(audio.getNextAction()), 0, 1);
		open();
		// The saved file exists now, so LOAD is followed by SAVE and no EXPAND.
		assertEquals("[LOAD, SAVE]", managerActions.toString());
		assertEquals(3, list().getAdapter().getItemCount());
		// The track moved from index 1 to 2 while the screen was closed; the reopened list
		// highlights row 2 and shows its title.
		assertEquals(2, audio.getPlaylist().getCurrentIndex());
		assertTrue(list().findViewHolderForAdapterPosition(2).itemView.isActivated());
		assertEquals("Remote tone", text(R.id.track_title));
	}

	@Test
	public void refreshKeepsThePlayingTrackAndNextPlaysTheOneAfterIt()
	{
		open();
		tapRow(1);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		runServices();
		// Only the newest action is checked: refreshing asks the manager to EXPAND again.
		assertEquals("[EXPAND]", managerActions.subList(managerActions.size() - 1, managerActions.size()).toString());
		// The current index survives the refresh, so Next then moves from 1 to 2.
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
		assertTrue(list().findViewHolderForAdapterPosition(1).itemView.isActivated());
		assertEquals("Track 2", text(R.id.track_title));
		click(R.id.next);
		assertEquals(2, audio.getPlaylist().getCurrentIndex());
		assertEquals("Remote tone", text(R.id.track_title));
	}

	@Test
	public void tappedTrackPlaysWithItsTitleAndTimesAndTheSeekBarMovesIt()
	{
		open();
		tapRow(0);
		assertTrue(audio.isPlaying());
		// Another track, tapped while one plays.
		tapRow(1);
		assertTrue(audio.isPlaying());
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
		assertEquals("Track 2", text(R.id.track_title));
		// The 10000 ms duration shown in minutes and seconds.
		assertEquals("0:10", text(R.id.time_total));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertEquals(10000, seekBar.getMax());
		// The change is reported as coming from the user; the seek reaches the service only after
		// the main looper runs, which is why idle comes before the position is read.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		idle();
		assertEquals(4000, audio.getCurrentPosition());
	}

	@Test
	public void playPausePreviousAndNextButtons()
	{
		open();
		click(R.id.play);
		assertTrue(audio.isPlaying());
		// While playing, the pause button is the visible one, and after pausing play shows again.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(audio.isPlaying());
		click(R.id.next);
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
		assertEquals("Track 2", text(R.id.track_title));
		// Previous from index 1 goes back to 0 and keeps playing.
		click(R.id.prev);
		assertEquals(0, audio.getPlaylist().getCurrentIndex());
		assertTrue(audio.isPlaying());
	}

	@Test
	public void shuffleAndRepeatAreRememberedOnReopen()
	{
		open();
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		// In this screen a single tap on the repeat indicator gives ONE_TRACK.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
		controller.pause().stop().destroy();
		// The service's playlist is cleared before reopening; the modes checked after the reopen
		// must still be the ones picked.
		audio.setPlaylist(null);
		runServices();
		open();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
	}

	@Test
	public void trackInfoOfABundledTrackShowsItsTags() throws Exception
	{
		// File-descriptor sources are keyed by their offset alone, so the source built below from
		// this asset matches one built from another descriptor of the same asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor file = app.getAssets().openFd("Audio358433/playlist_826776_710560_358433/track_1.mp3");
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Evening");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		open();
		// Group 6 opens the track info dialog for row 0.
		contextAction(0, 6);
		assertEquals("Track 1", dialogText(R.id.title_text));
		assertEquals("Mivorio", dialogText(R.id.artist_text));
		assertEquals("Evening", dialogText(R.id.album_text));
		assertEquals("2024", dialogText(R.id.year_text));
		// Title and description were not registered as tags, so these two come from the track's
		// own playlist entry.
		assertEquals("The first track", dialogText(R.id.description_text));
	}

	@Test
	public void failedTrackInfoLookupShowsAToast()
	{
		open();
		String url = audio.getPlaylist().getItem(2).uri;
		// Any metadata lookup of the remote track's address now throws, so the info request fails.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("unreachable"));
		contextAction(2, 6);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// The progress dialog is gone, and no info dialog came.
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(shadowOf(screen).getDialogById(2));
	}

	@Test
	public void shareSendsTheTrackAndItsAddress()
	{
		open();
		contextAction(2, 4);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text holds the title, a space and the track's address.
		assertEquals(screen.getString(R.string.listening_to, "Remote tone " + audio.getPlaylist().getItem(2).uri),
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadedRemoteTrackPlaysFromTheCache() throws Exception
	{
		// External storage is reported as mounted for the cache download below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the server pick a free port; url builds addresses on it.
		server = new StreamServer(new File("src/main/assets/tone.wav"), 0);
		server.start();
		open();
		// The remote row is pointed at the local server before the download starts.
		audio.getPlaylist().getItem(2).uri = server.url("/tone.wav");
		// After the group-11 download the file is in the cache, and the track plays from it
		// instead of streaming.
		contextAction(2, 11);
		assertTrue(cache.isInCache(server.url("/tone.wav")));
		assertTrue(new File(cache.getFilePath(server.url("/tone.wav"))).exists());
		assertTrue(audio.isPlaying());
		assertFalse(audio.isStreaming());
		assertEquals("Remote tone", text(R.id.track_title));
	}
}
