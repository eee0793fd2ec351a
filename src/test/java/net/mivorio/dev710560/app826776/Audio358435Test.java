/*
 * Exercises the Audio358435 screen with real service instances: listing, playback, controls, saved
 * modes, reopening, track info across a rotation, sharing and cached downloads. setUp creates one
 * AudioService and one AudioCacheService through create(), which keeps every controller for
 * tearDown, and hands them over through StartApp. run() is the delivery loop: it idles the main
 * looper, takes each started intent, records its action in started and passes it to its service,
 * until none remain. Rows are found by measuring and laying out the list at 480 by 800 before
 * taking a child. External storage is reported as mounted and each source lasts 3000 ms.
 */
package net.mivorio.dev710560.app826776;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio358435 screen as the launcher opens it, with the services it binds and starts running. */
@RunWith(RobolectricTestRunner.class)
public class Audio358435Test
{
	/**
	 * Package prefix that the manager's full action names are built on in the checks.
	 */
	private static final String P = "net.mivorio.dev710560.app826776.";

	private final Application app = RuntimeEnvironment.getApplication();
	/** The actions of the intents the services were handed, in order. */
	private final List<String> started = new ArrayList<>();
	/**
	 * Every service controller made through create(), including replacements, so tearDown can
	 * destroy them all.
	 */
	private final List<ServiceController<?>> services = new ArrayList<>();
	private AudioService audio;
	private AudioCacheService cache;
	private ActivityController<Audio358435> controller;
	/**
	 * Only set by the download test; stopped in tearDown if present.
	 */
	private StreamServer server;

	@Before
	public void setUp()
	{
		// Each source lasts 3000 ms, which shows as "0:03".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Async tasks run inline, so info lookups finish within the call that starts them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		audio = create(AudioService.class);
		cache = create(AudioCacheService.class);
		StartApp.handAudioServices(app, audio, cache);
	}

	@After
	public void tearDown()
	{
		// The screen's and the cache service's receivers stay with the process-wide
		// LocalBroadcastManager until they are stopped.
		controller.pause().stop().destroy();
		// A replaced AudioService from the shuffle test is destroyed here as well, since its
		// controller stays in the list.
		for (ServiceController<?> service : services)
			service.destroy();
		if (server != null)
			server.stop();
	}

	/**
	 * Builds and creates the service and records its controller before returning the instance.
	 */
	private <T extends Service> T create(Class<T> cls)
	{
		ServiceController<T> controller = Robolectric.buildService(cls).create();
		services.add(controller);
		return controller.get();
	}

	private Audio358435 open() throws Exception
	{
		controller = Robolectric.buildActivity(Audio358435.class).setup();
		// Runs the services the screen started while opening, so the list is filled when open
		// returns.
		run();
		return controller.get();
	}

	/** Hands each intent the app started to its service, as Android would, until none is left. */
	private void run() throws Exception
	{
		for (Intent intent; (intent = next()) != null; )
		{
			// The action is recorded before the binding intent is skipped, so started may hold
			// null entries.
			started.add(intent.getAction());
			// A component class that cannot be loaded throws, and the test fails.
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			// Robolectric lists the cache service's binding, which has no action, among them.
			if (cls == AudioCacheService.class && intent.getAction() == null)
				continue;
			// The audio and cache intents go to the instances from setUp, or a replacement
			// assigned to audio; any other component is run as a fresh IntentService, handled
			// synchronously.
			if (cls == AudioService.class)
				audio.onStartCommand(intent, 0, 1);
			else if (cls == AudioCacheService.class)
				cache.onStartCommand(intent, 0, 1);
			else
				Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().handleIntent();
		}
	}

	private Intent next()
	{
		// Idling first lets posted work start its services before the queue is polled.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	private static View row(Audio358435 screen, int position)
	{
		RecyclerView list = screen.findViewById(R.id.recycler);
		// The list is measured and laid out at a fixed 480 by 800 so its rows exist as children;
		// with the list at the top, child index equals adapter position for these three rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position);
	}

	/** Long-presses the row and picks the context menu item of the group. */
	private void pick(Audio358435 screen, int position, int group) throws Exception
	{
		// A real context menu is filled by the row's view, as a long press would fill it; the
		// first item of the group is selected and the started services are run.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group)
			{
				screen.onContextItemSelected(item);
				run();
				return;
			}
		}
		throw new AssertionError("no context item of group " + group);
	}

	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void click(Audio358435 screen, int id) throws Exception
	{
		screen.findViewById(id).performClick();
		run();
	}

	@Test
	public void openingTheScreenListsItsTracks() throws Exception
	{
		Audio358435 screen = open();
		// The screen's title comes from the launcher title "Radio sounds".
		assertEquals("Radio sounds", screen.getTitle().toString());
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Track 1", text(row(screen, 0), R.id.row_title));
		// Row 2 is the remote track, described by its server origin.
		assertEquals("A file on the stream server", text(row(screen, 2), R.id.row_description));
		// No saved playlist yet: the manager built it from the arrays and saved it.
		assertTrue(started.contains(P + "Audio358435.PlaylistManager.action.EXPAND"));
	}

	@Test
	public void tappingATrackPlaysItAndTheSeekBarMovesIt() throws Exception
	{
		Audio358435 screen = open();
		row(screen, 1).performClick();
		// The tap only queues service intents; run delivers them before playback is checked.
		run();
		assertTrue(audio.isPlaying());
		assertEquals("Track 2", audio.getCurrentItem().title);
		assertEquals("Track 2", text(screen.getWindow().getDecorView(), R.id.track_title));
		// The 3000 ms duration shown as minutes and seconds.
		assertEquals("0:03", text(screen.getWindow().getDecorView(), R.id.time_total));

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		// The current-time label changes at once, before the looper runs.
		assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));
		// The seek reaches the service only after the main looper idles, so the position is read
		// after this.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2000, audio.getCurrentPosition());
	}

	@Test
	public void playPauseNextAndPreviousButtons() throws Exception
	{
		Audio358435 screen = open();
		click(screen, R.id.play);
		assertTrue(audio.isPlaying());
		// While playing, the play button is gone; pausing brings it back.
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		click(screen, R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(screen, R.id.next);
		assertEquals("Track 2", audio.getCurrentItem().title);
		click(screen, R.id.prev);
		// Previous from Track 2 returns to Track 1 and keeps playing.
		assertEquals("Track 1", audio.getCurrentItem().title);
		assertTrue(audio.isPlaying());
	}

	@Test
	public void shuffleAndRepeatAreRememberedWhenTheScreenIsOpenedAgain() throws Exception
	{
		Audio358435 screen = open();
		click(screen, R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(screen, R.id.indicator_repeat);
		// A second tap on repeat gives ALL_TRACKS, which the toast reports.
		click(screen, R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();

		// A fresh AudioService replaces the old one, so the modes seen after reopening are not
		// just the old service's state; the cache service is kept.
		audio = create(AudioService.class);
		StartApp.handAudioServices(app, audio, cache);
		open();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
	}

	@Test
	public void reopenedScreenLoadsThePlaylistFromItsSavedFileAndKeepsTheTrackPlayingMeanwhile() throws Exception
	{
		row(open(), 1).performClick();
		// Running the services after destroying lets the requests made on closing finish before
		// the track moves on.
		controller.pause().stop().destroy();
		run();
		// Away from the screen, playback moves on to the next track.
		audio.onStartCommand(new Intent(audio.getNextAction()), 0, 1);
		// Cleared so the checks below see only the intents of the reopen.
		started.clear();

		Audio358435 screen = open();
		// The saved file is loaded, so the playlist is not built again from the arrays.
		assertTrue(started.contains(P + "Audio358435.PlaylistManager.action.LOAD"));
		assertFalse(started.contains(P + "Audio358435.PlaylistManager.action.EXPAND"));
		assertEquals("Track 2", text(row(screen, 1), R.id.row_title));
		assertEquals("Remote tone", audio.getCurrentItem().title);
		// The current track moved to Remote tone while closed, so row 2 is the highlighted one.
		assertTrue(row(screen, 2).isActivated());
	}

	@Test
	public void trackInfoShowsABundledTracksTagsAndAFailedLookupsToast() throws Exception
	{
		AssetFileDescriptor file = app.getAssets().openFd("Audio358435/playlist_826776_710560_358435/track_1.mp3");
		// The transform must be set before the source is built, so the key "asset@" plus the
		// offset matches the source the app makes for this asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		DataSource track1 = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
		ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Audio358435 sounds");
		ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		Audio358435 screen = open();
		pick(screen, 0, 6);
		// The dialog's fields are read from inside its scroll view.
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Track 1", text(info, R.id.title_text));
		assertEquals("Mivorio", text(info, R.id.artist_text));
		assertEquals("Audio358435 sounds", text(info, R.id.album_text));
		assertEquals("2026", text(info, R.id.year_text));

		// The remote file's server can't be reached: its tags can't be read.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8000/tone.wav", null),
				new IllegalArgumentException("unreachable"));
		// Row 2's lookup hits the exception registered for its address, so a toast shows instead
		// of a dialog.
		pick(screen, 2, 6);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoAskedForABundledTrackShowsAfterTheScreenTurns() throws Exception
	{
		Audio358435 screen = open();
		// The lookup is still running when the screen turns.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		pick(screen, 0, 6);
		// Restored inline execution so the lookup started by the new instance completes at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Bundle state = new Bundle();
		// The same bundle is saved from the old instance and fed through each lifecycle step of
		// the new one, as a rotation would.
		controller.saveInstanceState(state).pause().stop().destroy();
		controller = Robolectric.buildActivity(Audio358435.class).create(state).start().restoreInstanceState(state).postCreate(state).resume().visible();
		// Android restores the progress dialog before the playlist has loaded again.
		controller.get().showDialog(3);
		// Only the main looper is run here, not the started services; the info dialog must still
		// show Track 1.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Track 1", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
	}

	@Test
	public void shareSendsTheTrack() throws Exception
	{
		Audio358435 screen = open();
		pick(screen, 0, 4);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// For a bundled track the shared text holds only the title.
		assertEquals(app.getString(R.string.listening_to, "Track 1"), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadedRemoteTrackPlaysFromTheCache() throws Exception
	{
		// Port 0 lets the server choose a free port; url builds the address on it.
		server = new StreamServer(new File("src/main/assets/tone.wav"), 0);
		server.start();
		String url = server.url("/tone.wav");
		Audio358435 screen = open();
		// The remote row is pointed at the local server before the download request.
		audio.getPlaylist().getItem(2).uri = url;
		pick(screen, 2, 11);
		assertTrue(cache.isInCache(url));
		assertTrue(new File(cache.getFilePath(url)).exists());
		assertEquals(url, audio.getCurrentItem().uri);
		assertTrue(audio.isPlaying());
		// After the download the current track is the cached one, playing from the file instead of
		// streaming.
		assertFalse(audio.isStreaming());
	}
}
