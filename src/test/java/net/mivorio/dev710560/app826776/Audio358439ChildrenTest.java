/*
 * Opens three screens built on Audio358439 from the launcher and checks each one end to end
 * through one shared routine. For each screen class it finds the launcher row by class name,
 * checks the row's title, clicks it, and builds the screen from the captured intent with fresh
 * audio and cache services handed over through StartApp. After StartApp.runStartedServices it
 * checks the saved playlist file, the playlist's id and asset folder and the two rows, then taps
 * the second row and checks that "Track 2" plays. Each source lasts 60000 ms and async tasks run
 * inline.
 */
package net.mivorio.dev710560.app826776;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The screens built on Audio358439, each opened from the launcher with its own manager and tracks. */
@RunWith(RobolectricTestRunner.class)
public class Audio358439ChildrenTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void audio358432OpensWithItsTracksAndPlaysOne() throws Exception
	{
		// Each case passes the screen class and the title its launcher row must show.
		opensWithItsTracksAndPlaysOne(Audio358432.class, "Forest sounds");
	}

	@Test
	public void audio358434OpensWithItsTracksAndPlaysOne() throws Exception
	{
		opensWithItsTracksAndPlaysOne(Audio358434.class, "City sounds");
	}

	@Test
	public void audio358440OpensWithItsTracksAndPlaysOne() throws Exception
	{
		opensWithItsTracksAndPlaysOne(Audio358440.class, "Garden sounds");
	}

	private void opensWithItsTracksAndPlaysOne(Class<? extends Activity> screenClass, String title) throws Exception
	{
		// Async tasks run inline, so the playlist work finishes inside each call.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView entries = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		// Launcher rows follow the class array, so the class name's index is the row to check and
		// click.
		int position = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(screenClass.getName());
		assertEquals(title, entries.getItemAtPosition(position));
		entries.performItemClick(null, position, position);
		// Robolectric records the launch instead of starting it; the intent is reused to build the
		// screen.
		Intent opened = shadowOf(launcher).getNextStartedActivity();

		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		StartApp.handAudioServices(app, audio, cache);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass, opened).setup();
		Activity screen = controller.get();
		// Runs the service intents started while opening, which loads, builds and saves the
		// playlist.
		StartApp.runStartedServices(app, audio, cache);

		String name = screenClass.getSimpleName();
		assertTrue(new File(app.getFilesDir(), name + "_playlist.json").isFile());
		assertEquals(screenClass.getName(), audio.getPlaylist().playlistId);
		// The folder is the simple name, then "/playlist_826776_710560_", then the name without
		// its first five characters, so Audio358432 gives
		// "Audio358432/playlist_826776_710560_358432".
		assertEquals(name + "/playlist_826776_710560_" + name.substring(5), audio.getPlaylist().audioFolder);
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// A spec of 0 is UNSPECIFIED with size 0, so the list measures freely before the fixed
		// layout creates its rows.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		assertEquals(2, list.getAdapter().getItemCount());

		// Child 1 is the second row, so after the services run the player must be on "Track 2".
		list.getChildAt(1).performClick();
		StartApp.runStartedServices(app, audio, cache);
		assertTrue(audio.isPlaying());
		assertEquals("Track 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		// The screen is taken down so its receivers do not outlive the test.
		controller.pause().stop().destroy();
	}
}
