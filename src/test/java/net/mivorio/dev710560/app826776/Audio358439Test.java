/*
 * Drives the Audio358439 screen end to end under Robolectric. setUp creates the real AudioService
 * and AudioCacheService, passes them to StartApp, and then builds and resumes the screen. Each
 * test works through the screen's views or its context menu, and follows each step with run(),
 * which executes the service starts that step queued, so the assertions see the services' state
 * afterwards. AsyncTasks run inline and every media source reports one minute, so the times and
 * tags the tests expect are fixed. tearDown clears the static Robolectric state a test sets, such
 * as the file descriptor transform.
 */
package net.mivorio.dev710560.app826776;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio358439 screen as the launcher opens it, with its playlist manager and the real audio services. */
@RunWith(RobolectricTestRunner.class)
public class Audio358439Test
{
	private static final String P = "net.mivorio.dev710560.app826776.";

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> audio;
	private ServiceController<AudioCacheService> cache;
	private AudioService audioService;
	private ActivityController<Audio358439> controller;
	private Audio358439 screen;
	private HttpServer server;

	@Before
	public void setUp()
	{
		// AsyncTask work now runs on the calling thread, so whatever a click starts in the
		// background has finished before the next assertion runs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every source the player opens reports a 60000 ms duration with no preparation delay; the
		// "1:00" total and the 30000 ms seek target below come from this.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		audio = Robolectric.buildService(AudioService.class).create();
		cache = Robolectric.buildService(AudioCacheService.class).create();
		audioService = audio.get();
		// Both instances are handed to StartApp before open() builds the screen, and run() passes
		// the same two again, so each test can inspect audioService directly.
		StartApp.handAudioServices(app, audioService, cache.get());
		open();
	}

	/** The screen and the services leave the process-wide LocalBroadcastManager as they found it. */
	@After
	public void tearDown()
	{
		// Unwinds the screen in the reverse order of setup() before its services are destroyed.
		controller.pause().stop().destroy();
		audio.destroy();
		cache.destroy();
		if (server != null)
			server.stop(0);
		// The descriptor transform set in trackInfoShowsTheBundledTracksTags is static and would
		// otherwise carry over into later tests.
		DataSource.reset();
	}

	private void open()
	{
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// views exist for findViewById.
		controller = Robolectric.buildActivity(Audio358439.class).setup();
		screen = controller.get();
		// Service starts requested while the screen was being created stay queued until run()
		// executes them.
		run();
	}

	/** Runs the services the screen started, as the system would, until none is left. */
	private void run()
	{
		try
		{
			StartApp.runStartedServices(app, audioService, cache.get());
		}
		catch (ClassNotFoundException e)
		{
			// The checked exception becomes a test failure, so callers need no throws clause.
			throw new AssertionError(e);
		}
	}

	/** The list, laid out as on screen. */
	private RecyclerView list()
	{
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// measure(0, 0) is an unspecified measure spec; the 480 by 800 layout is what creates the
		// child rows, and without it getChildAt returns null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	private String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id)
	{
		screen.findViewById(id).performClick();
		// A click may queue service starts; running them here lets each assertion after click()
		// see the service's new state.
		run();
	}

	/** The row's context action, as its menu item hands it to the screen. */
	private void contextAction(int group, int row)
	{
		// The menu item carries the row index as its id and the caller's group as its group id,
		// the only two values set on it.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		run();
	}

	@Test
	public void opensWithItsTracks()
	{
		// Three rows exist at start, and nothing has played yet, so the title reads No track.
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Track 1", ((TextView) list().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Remote tone", ((TextView) list().getChildAt(2).findViewById(R.id.row_title)).getText().toString());
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void tappedTrackPlaysAndTheSeekBarMovesIt()
	{
		// Row 1 is the second track, so its title is Track 2 and its 60000 ms length shows as
		// 1:00.
		list().getChildAt(1).performClick();
		run();
		assertTrue(audioService.isPlaying());
		assertEquals("Track 2", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calling the listener directly with fromUser true updates the elapsed label at once,
		// 30000 ms showing as 0:30, while the service reaches that position only after run()
		// delivers the seek.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		assertEquals("0:30", text(R.id.time_current));
		run();
		assertEquals(30000, audioService.getCurrentPosition());
	}

	@Test
	public void playPausePreviousNext()
	{
		// Play with no track chosen starts index 0; next twice reaches index 2, Remote tone, and
		// prev returns to index 1, after which the service is playing even though pause came
		// earlier.
		click(R.id.play);
		assertEquals("Track 1", text(R.id.track_title));
		click(R.id.pause);
		assertTrue(audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.next);
		click(R.id.next);
		assertEquals("Remote tone", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Track 2", audioService.getNowPlayingText());
		assertTrue(audioService.isPlaying());
	}

	@Test
	public void shuffleAndRepeatAreRemembered()
	{
		// Each indicator tap toggles one mode and toasts it; the screen is destroyed and its
		// queued starts run before reopening, so the new screen can only show what was kept.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
		run();

		open();
		// The options menu is rebuilt so its checked items reflect the reopened screen.
		screen.invalidateOptionsMenu();
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getPlaylist().repeatMode);
	}

	@Test
	public void reopenedScreenLoadsItsSavedPlaylist()
	{
		// Moves the current track to index 1 before the screen is destroyed.
		click(R.id.next);
		controller.pause().stop().destroy();
		run();

		open();
		// The saved file kept the current track, which a list built anew would not have.
		assertEquals(3, list().getAdapter().getItemCount());
		assertTrue(list().getChildAt(1).isActivated());
	}

	@Test
	public void trackInfoShowsTheBundledTracksTags() throws Exception
	{
		// The screen opens the asset itself: its tags are known by where the asset starts.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		// Opens the same asset to learn its start offset; the transform turns that offset into the
		// key the screen's own lookup produces, so the tags below are found.
		AssetFileDescriptor file = app.getAssets().openFd("Audio358439/playlist_826776_710560_358439/track_1.mp3");
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		file.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		contextAction(6, 0);

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Each pair is an expected text and a tag; an empty tag means the title view, so
		// {"Mivorio", "artist"} checks the view with id artist_text.
		for (String[] shown : new String[][] {{"Track 1", ""}, {"Mivorio", "artist"}, {"Tones", "album"}, {"2024", "year"}})
		{
			int id = app.getResources().getIdentifier(shown[1].isEmpty() ? "title_text" : shown[1] + "_text", "id", app.getPackageName());
			assertEquals(shown[0], ((TextView) dialog.findViewById(id)).getText().toString());
		}
		// pendingItem must be null once the lookup has finished.
		assertEquals(null, screen.pendingItem);
	}

	@Test
	public void failedTrackInfoLookupToasts()
	{
		String url = "http://localhost:8000/tone.wav";
		// Any metadata lookup of this URL throws, so the info request for row 2 has to end in the
		// toast and still leave pendingItem null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("unreachable"));
		contextAction(6, 2);
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		assertEquals(null, screen.pendingItem);
	}

	@Test
	public void sharesATrack()
	{
		// The shared text is built from the row's title, Track 1 for row 0.
		contextAction(4, 0);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadedRemoteTrackPlaysFromTheCache() throws Exception
	{
		// External storage is reported as mounted for the download.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The path is relative to the directory the tests run in.
		byte[] tone = Files.readAllBytes(new File("src/main/assets/tone.wav").toPath());
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/tone.wav", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, tone.length);
			exchange.getResponseBody().write(tone);
			exchange.close();
		});
		server.start();
		String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/tone.wav";
		// Row 2 now points at the local server, so its download fetches these bytes.
		audioService.getPlaylist().getItem(2).uri = url;

		contextAction(11, 2);
		assertTrue(audioService.isPlaying());
		assertEquals("Remote tone", audioService.getNowPlayingText());
		// Playing but not streaming, with the URL in the audio_cache.dat map, shows that playback
		// came from the downloaded file.
		assertFalse(audioService.isStreaming());
		assertTrue(AudioCacheService.getCache("audio_cache.dat").isInCache(url));
	}
}
