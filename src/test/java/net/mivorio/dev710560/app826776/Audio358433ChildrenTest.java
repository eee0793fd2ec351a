/*
 * Checks that one screen built on Audio358433, Audio358427, can be opened from the launcher list
 * and plays its own tracks. The test finds the screen's launcher row by its class name, clicks it,
 * and builds the screen from the intent the launcher tried to start. The audio and cache services
 * are created by hand and handed over through StartApp before the screen is built.
 * StartApp.runStartedServices is called after opening and again after a tap, so the playlist work
 * and playback the screen requested have finished before each check.
 */
package net.mivorio.dev710560.app826776;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The screens built on Audio358433, each opened from the launcher with the real audio and cache services. */
@RunWith(RobolectricTestRunner.class)
public class Audio358433ChildrenTest
{
	@Test
	public void audio358427OpensWithItsOwnTracksAndPlaysOne() throws Exception
	{
		// Every source the player shadow opens reports a 10000 ms duration, so tracks prepare
		// without real audio data.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView entries = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		// Launcher rows follow the order of the class array, so the class name's index there is
		// its row position; the next line checks that the row at that index shows the screen's
		// title.
		int position = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes)).indexOf(Audio358427.class.getName());
		assertEquals(launcher.getString(R.string.Audio358427_activity_title), entries.getItemAtPosition(position));
		entries.performItemClick(null, position, position);
		// Robolectric records the started activity instead of launching it; this intent is passed
		// to buildActivity so the screen gets exactly what the launcher sent.
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Audio358427.class.getName(), next.getComponent().getClassName());

		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		StartApp.handAudioServices(launcher, audio, cache);
		ActivityController<Audio358427> controller = Robolectric.buildActivity(Audio358427.class, next).setup();
		Audio358427 screen = controller.get();
		// Runs the service intents the screen started while opening; without this the list below
		// would be empty and no playlist file would exist.
		StartApp.runStartedServices(screen, audio, cache);
		// Its own two tracks, expanded and saved by its own manager.
		RecyclerView tracks = screen.findViewById(R.id.recycler);
		assertEquals(2, tracks.getAdapter().getItemCount());
		assertTrue(new File(screen.getFilesDir(), "Audio358427_playlist.json").exists());
		assertEquals(PlaylistStatus.SAVED, Audio358427_PlaylistManager.getStatus(screen));

		// Row 1 is the second track, so after the services run the title must read "Track 2".
		tracks.findViewHolderForAdapterPosition(1).itemView.performClick();
		StartApp.runStartedServices(screen, audio, cache);
		assertTrue(audio.isPlaying());
		assertEquals("Track 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		// The screen is taken down so its receivers do not stay registered into the next test.
		controller.pause().stop().destroy();
	}
}
