/*
 * One helper is run for each of three screen subclasses. It finds the screen's launcher row by the
 * class name's index in R.array.activity_000_classes, taps it and catches the started intent, then
 * builds the screen from that intent with real services. It checks that each screen saves its own
 * playlist file, lists two tracks and plays the tapped one from its own asset folder.
 * StartApp.runStartedServices follows the build, each action and the teardown, so the work the
 * screen started on the services is done before the next assertion.
 */
package net.mivorio.dev710560.app826776;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The screens built on Audio358429, each opened from the launcher with its own playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio358429ChildrenTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	/** Taps the screen's entry in the launcher, opens it with the real services, and plays its second track. */
	private void opensWithItsOwnTracksAndPlaysOne(Class<? extends Audio358429> screenClass, String title) throws Exception
	{
		// Every media source reports a 60000 ms duration and no preparation delay, so playback can
		// start as soon as the services run.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		// The launcher list is assumed to follow the same order as the class array, and the title
		// assertion on the next line checks that.
		int position = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(screenClass.getName());
		assertEquals(title, list.getItemAtPosition(position));
		list.performItemClick(list.getChildAt(position), position, position);
		// The launcher only records the started intent; the screen is built from that same intent,
		// so it receives whatever extras the launcher put in.
		Intent next = shadowOf(launcher).getNextStartedActivity();
		ServiceController<AudioService> audioController = Robolectric.buildService(AudioService.class).create();
		ServiceController<AudioCacheService> cacheController = Robolectric.buildService(AudioCacheService.class).create();
		AudioService audio = audioController.get();
		AudioCacheService cache = cacheController.get();
		// The services are handed over before the screen is set up, so the screen built next meets
		// these two instances.
		StartApp.handAudioServices(app, audio, cache);
		ActivityController<? extends Audio358429> controller = Robolectric.buildActivity(screenClass, next).setup();
		Audio358429 screen = controller.get();
		StartApp.runStartedServices(app, audio, cache);

		String name = screenClass.getSimpleName();
		assertEquals(title, screen.getTitle().toString());
		// Each subclass saves its playlist under its simple name, e.g. Audio358436_playlist.json
		// in the files directory.
		assertTrue(new File(app.getFilesDir(), name + "_playlist.json").exists());
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		assertEquals(2, recycler.getAdapter().getItemCount());
		recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
		StartApp.runStartedServices(app, audio, cache);
		assertTrue(audio.isPlaying());
		assertEquals(screenClass.getName(), audio.getPlaylist().playlistId);
		// substring(5) drops "Audio" from the simple name, so Audio358431 expects
		// "Audio358431/playlist_826776_710560_358431".
		assertEquals(name + "/playlist_826776_710560_" + name.substring(5), audio.getPlaylist().audioFolder);
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
		assertEquals(audio.getNowPlayingText(), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		// Their receivers stay registered with the process-wide LocalBroadcastManager until then.
		controller.pause().stop().destroy();
		// Runs the work the screen's teardown left on the services before the services themselves
		// are destroyed.
		StartApp.runStartedServices(app, audio, cache);
		audioController.destroy();
		cacheController.destroy();
	}

	@Test
	public void audio358431() throws Exception
	{
		opensWithItsOwnTracksAndPlaysOne(Audio358431.class, "Ocean sounds");
	}

	@Test
	public void audio358436() throws Exception
	{
		opensWithItsOwnTracksAndPlaysOne(Audio358436.class, "Night sounds");
	}

	@Test
	public void audio358441() throws Exception
	{
		opensWithItsOwnTracksAndPlaysOne(Audio358441.class, "Mountain sounds");
	}
}
