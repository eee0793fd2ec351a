/*
 * Checks AudioService and SoundboardService by calling onStartCommand with their actions and
 * running the main looper, with every media source lasting 1000 ms. A local broadcast receiver
 * splits the service's broadcasts into state names and error messages, which the tests compare in
 * order. Playlists are built with numbered titles, so each expected title follows from the item's
 * position.
 */
package net.mivorio.dev710560.app826776;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String P = "net.mivorio.dev710560.app826776.";
	private final List<String> states = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();

	@Before
	public void listen()
	{
		// Every track lasts 1000 ms, so idle(1000) carries playback to the end of a track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// An intent whose action ends in STATE_CHANGED gives a state; every other intent
				// the filter lets in is an error.
				if (intent.getAction().endsWith("STATE_CHANGED"))
					states.add(intent.getStringExtra(P + "extra.STATE"));
				else
					errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
			}
		}, filter("STATE_CHANGED", "ERROR"));
	}

	private static IntentFilter filter(String... actions)
	{
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(P + "broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	private static Playlist playlist(String... uris)
	{
		List<AudioItem> items = new ArrayList<>();
		for (String uri : uris)
		{
			AudioItem item = new AudioItem();
			item.uri = uri;
			// Titles count from 1, so the item at index 1 is Track 2.
			item.title = "Track " + (items.size() + 1);
			items.add(item);
		}
		return new Playlist("test", "Test", items);
	}

	private static void idle(long millis)
	{
		// Advances the main looper's clock by millis and runs every task due by then; idle(0) runs
		// only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private AudioService startedWith(Playlist playlist)
	{
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(playlist);
		return service;
	}

	private static void send(AudioService service, String action, int trackIndex)
	{
		// Every action carries a TRACK_INDEX; idle(0) then lets the callbacks the player posted
		// run.
		service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", trackIndex), 0, 1);
		idle(0);
	}

	@Test
	public void playPlaysTheTrackAtTheIndexAndShowsItInTheNotification()
	{
		AudioService service = startedWith(playlist("tone.wav", "tone.wav", "tone.wav"));
		send(service, service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		// The whole list is compared, so an extra or missing state broadcast fails the test.
		assertEquals(Arrays.asList("Preparing", "Playing", "Playing"), states);
		// The notification names the track at index 1.
		assertEquals("Track 2", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
	}

	@Test
	public void pauseStopNextAndPreviousActAndBroadcastTheirState()
	{
		AudioService service = startedWith(playlist("tone.wav", "tone.wav", "tone.wav"));
		send(service, service.getPlayAction(), 0);
		send(service, service.getPauseAction(), 0);
		assertTrue(service.isPaused());
		send(service, service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		// next from index 0 moves to 1, previous goes back to 0, and the service keeps playing.
		send(service, service.getNextAction(), 0);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		send(service, service.getPreviousAction(), 0);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
		send(service, service.getStopAction(), 0);
		assertTrue(service.isStopped());
		assertEquals("Stopped", states.get(states.size() - 1));
		assertTrue(states.contains("Paused"));
	}

	@Test
	public void seekToMovesThePosition()
	{
		AudioService service = startedWith(playlist("tone.wav"));
		send(service, service.getPlayAction(), 0);
		// 600 ms lies within the 1000 ms track.
		service.seekTo(600);
		idle(0);
		assertEquals(600, service.getCurrentPosition());
	}

	@Test
	public void atTheEndOfATrackTheRepeatModeDecides()
	{
		Playlist all = playlist("tone.wav", "tone.wav");
		// Starting at the last index, the end of the track wraps to index 0 and playback
		// continues.
		all.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		AudioService service = startedWith(all);
		send(service, service.getPlayAction(), 1);
		idle(1000);
		assertEquals(0, all.getCurrentIndex());
		assertTrue(service.isPlaying());

		Playlist off = playlist("tone.wav", "tone.wav");
		// A new playlist, with its repeat mode left as constructed, stops at the end of its last
		// track.
		service.setPlaylist(off);
		send(service, service.getPlayAction(), 1);
		idle(1000);
		assertTrue(service.isStopped());
	}

	@Test
	public void aTrackThatFailsToOpenBroadcastsAnError()
	{
		// Opening this URI throws, so play must end stopped, with one error broadcast naming Track
		// 1.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:9/missing.mp3"), new IOException("refused"));
		AudioService service = startedWith(playlist("http://localhost:9/missing.mp3"));
		send(service, service.getPlayAction(), 0);
		assertTrue(service.isStopped());
		assertEquals(Arrays.asList(service.getString(R.string.unable_to_play_track, "Track 1")), errors);
	}

	@Test
	public void soundboardActionsPlayPauseStopAndMove()
	{
		SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
		// The URL action plays the intent's data URI by streaming it.
		service.onStartCommand(new Intent(P + "soundboard.action.URL", Uri.parse("http://localhost:8000/tone.wav")), 0, 1);
		idle(0);
		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());
		// PAUSE and STOP take effect without the looper being run.
		service.onStartCommand(new Intent(P + "soundboard.action.PAUSE"), 0, 2);
		assertTrue(service.isPaused());
		service.onStartCommand(new Intent(P + "soundboard.action.STOP"), 0, 3);
		assertTrue(service.isStopped());

		Playlist clips = playlist("tone.wav", "tone.wav");
		service.setPlaylist(clips);
		service.onStartCommand(new Intent(P + "soundboard.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 0), 0, 4);
		idle(0);
		// SKIP goes from 0 to 1 and REWIND back to 0; the looper runs afterwards, so the player is
		// playing again.
		service.onStartCommand(new Intent(P + "soundboard.action.SKIP"), 0, 5);
		assertEquals(1, clips.getCurrentIndex());
		service.onStartCommand(new Intent(P + "soundboard.action.REWIND"), 0, 6);
		assertEquals(0, clips.getCurrentIndex());
		idle(0);
		assertTrue(service.isPlaying());
		// The soundboard's notification text is the title followed by the playing label in
		// parentheses.
		assertEquals("Track 1 (" + service.getString(R.string.audio_notification_playing) + ")",
				shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
	}
}
