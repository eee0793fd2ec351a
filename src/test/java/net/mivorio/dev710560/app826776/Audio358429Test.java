/*
 * Each test gets fresh AudioService and AudioCacheService instances, handed to StartApp before the
 * screen is built. run() drives the started services after every action, so the assertions see the
 * services' state. The h1000dp qualifier gives a screen tall enough to lay out all four rows,
 * because findViewHolderForAdapterPosition returns null for rows that aren't laid out. Context
 * actions use the group ids that PlaylistAdapter and the screen put on each row's menu. Tests that
 * touch remote tracks point a track's uri at a local StreamServer or at a closed port.
 */
package net.mivorio.dev710560.app826776;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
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

/** The Audio358429 screen's jobs, each run as a user would, with the app's services behind the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio358429Test
{
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> audioController;
	private ServiceController<AudioCacheService> cacheController;
	private AudioService audio;
	private AudioCacheService cache;
	private ActivityController<Audio358429> controller;
	private Audio358429 screen;
	private StreamServer server;

	@Before
	public void openScreen() throws Exception
	{
		// Reports external storage as mounted to any code that checks its state before using it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every source lasts 60000 ms, which the total-time check later shows as "1:00".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// AsyncTask background work runs on the calling thread, so track-info lookups finish
		// inside contextAction.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		audioController = Robolectric.buildService(AudioService.class).create();
		cacheController = Robolectric.buildService(AudioCacheService.class).create();
		audio = audioController.get();
		cache = cacheController.get();
		StartApp.handAudioServices(app, audio, cache);
		open();
	}

	/** The screen's and services' receivers stay registered with the process-wide LocalBroadcastManager until then. */
	@After
	public void closeScreen() throws Exception
	{
		// Skips the close for a screen the test has already destroyed.
		if (!screen.isDestroyed())
			close();
		audioController.destroy();
		cacheController.destroy();
		// Only the tests that started a StreamServer set this field.
		if (server != null)
			server.stop();
	}

	private void close() throws Exception
	{
		controller.pause().stop().destroy();
		run();
	}

	private void open() throws Exception
	{
		controller = Robolectric.buildActivity(Audio358429.class).setup();
		screen = controller.get();
		run();
	}

	private void run() throws Exception
	{
		StartApp.runStartedServices(app, audio, cache);
	}

	private View row(int position)
	{
		// Returns null for a row that isn't laid out; the tall-screen qualifier keeps rows 0 to 3
		// laid out.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private AudioItem track(int position)
	{
		// Returns the adapter's own AudioItem, so assigning its uri redirects that track for the
		// rest of the test.
		return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
	}

	private void click(int id) throws Exception
	{
		screen.findViewById(id).performClick();
		run();
	}

	private String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Long-presses the row and picks the context menu entry of the group. */
	private void contextAction(int position, int group) throws Exception
	{
		// ContextMenuBuilder stands in for the menu a long press would create, and
		// createContextMenu runs the row's listener, which fills it with the screen's and the
		// adapter's entries.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		// Every entry of the group is selected, not just the first one.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				screen.onContextItemSelected(menu.getItem(i));
		run();
	}

	private String dialogText(int id)
	{
		// Reads the view from the most recently shown dialog.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void openingShowsTheTracks()
	{
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Track 1", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("The second track", ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
	}

	@Test
	public void tappingATrackPlaysItAndTheSeekBarMovesIt() throws Exception
	{
		row(1).performClick();
		run();
		assertTrue(audio.isPlaying());
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
		assertEquals(audio.getNowPlayingText(), text(R.id.track_title));
		// 60000 ms is 60 s, formatted as 1 minute and 00 seconds.
		assertEquals("1:00", text(R.id.time_total));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// A user drag to 30000 ms updates the current-time label at once, before the services run.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		assertEquals("0:30", text(R.id.time_current));
		// The seek reaches the player only once the started services have run.
		run();
		assertEquals(30000, audio.getCurrentPosition());
	}

	@Test
	public void playPausePreviousAndNext() throws Exception
	{
		// With no track chosen, play starts index 0, which is why prev after next returns to 0.
		click(R.id.play);
		assertTrue(audio.isPlaying());
		click(R.id.pause);
		assertTrue(audio.isPaused());
		click(R.id.play);
		assertTrue(audio.isPlaying());
		click(R.id.next);
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
		click(R.id.prev);
		assertEquals(0, audio.getPlaylist().getCurrentIndex());
		assertTrue(audio.isPlaying());
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreRemembered() throws Exception
	{
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
		// The menu choice overrides the repeat mode the indicator set, and the close and reopen
		// check that the screen remembers it.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		close();
		open();
		assertTrue(checked(R.id.shuffle_mode_on) && checked(R.id.repeat_mode_all));
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		close();
		open();
		assertTrue(checked(R.id.shuffle_mode_off));
	}

	private boolean checked(int id)
	{
		Menu menu = new ContextMenuBuilder(screen);
		screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		// The options menu is inflated into a fresh Menu and passed through onPrepareOptionsMenu,
		// so the check marks reflect the restored state.
		screen.onPrepareOptionsMenu(menu);
		return menu.findItem(id).isChecked();
	}

	@Test
	public void reopeningLoadsThePlaylistFromItsSavedFile() throws Exception
	{
		// An array lets the anonymous receiver count broadcasts while the captured variable stays
		// effectively final.
		int[] loaded = {0};
		IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826776.Audio358429.PlaylistManager.broadcast.PLAYLIST_LOADED");
		// The category is added so the filter accepts a broadcast that carries CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				loaded[0]++;
			}
		}, filter);
		row(1).performClick();
		run();
		close();
		// Neither the first play nor the close makes the playlist manager broadcast a load.
		assertEquals(0, loaded[0]);
		// The service goes on to the next track while the screen is closed.
		audio.onStartCommand(new Intent(audio.getNextAction()), 0, 1);
		open();
		// Reopening loads the playlist once from its saved file.
		assertEquals(1, loaded[0]);
		assertEquals("Live tone", track(3).title);
		assertEquals(2, audio.getPlaylist().getCurrentIndex());
		// The next action moved index 1 to 2, and the reopened adapter marks that row as
		// activated.
		assertTrue(row(2).isActivated());
	}

	@Test
	public void trackInfoOnABundledTrackShowsItsTags() throws Exception
	{
		// Each asset descriptor becomes the key "asset@" plus its start offset, so the tags
		// registered below match the bundled track the retriever opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		DataSource source;
		try (AssetFileDescriptor file = app.getAssets().openFd("Audio358429/playlist_826776_710560_358429/track_1.mp3"))
		{
			// The key is built from the same asset's start offset that the screen's lookup will
			// produce.
			source = DataSource.toDataSource("asset@" + file.getStartOffset());
		}
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		contextAction(0, 6);
		assertEquals("Mivorio", dialogText(R.id.artist_text));
		assertEquals("Tones", dialogText(R.id.album_text));
		assertEquals("2024", dialogText(R.id.year_text));
		// Clears the transform so later tests see the default data sources.
		DataSource.reset();
	}

	@Test
	public void trackInfoOnTheLiveStreamShowsItsStatus() throws Exception
	{
		// Port 0 lets the server pick a free port; the served file is the bundled tone.
		server = new StreamServer(new File("src/main/assets/tone.wav"), 0);
		server.start();
		// Track 3 is the live stream, so track info goes through its status page instead of file
		// tags.
		track(3).uri = server.url("/");
		contextAction(3, 6);
		assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		// The title view joins the track title and the stream's current song, separated by a blank
		// line.
		assertEquals("Live tone\n\ntone", dialogText(R.id.title_text));
	}

	@Test
	public void trackInfoWhoseLookupFailsToasts() throws Exception
	{
		// The socket is bound to a free loopback port and then closed, so the URL points at a port
		// where nothing listens.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			track(3).uri = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closed.getLocalPort() + "/";
		}
		contextAction(3, 6);
		// A failed lookup shows this toast instead of a dialog.
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareATrackAndShareFromTheMenu() throws Exception
	{
		// Group 4 is the share entry; the text names the row's title.
		contextAction(0, 4);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Track 1"), share.getStringExtra(Intent.EXTRA_TEXT));
		row(1).performClick();
		run();
		// The menu share uses the service's now-playing text, not a row title.
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, audio.getNowPlayingText()),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadARemoteTrackPlayItFromTheCacheAndDeleteIt() throws Exception
	{
		server = new StreamServer(new File("src/main/assets/tone.wav"), 0);
		server.start();
		String url = server.url("/tone.wav");
		track(2).uri = url;
		// Group 11 downloads the track and then plays it.
		contextAction(2, 11);
		AudioCacheMap shared = AudioCacheService.getCache("audio_cache.dat");
		assertTrue(shared.isInCache(url));
		assertTrue(audio.isPlaying());
		assertEquals(2, audio.getPlaylist().getCurrentIndex());
		// After the download the track plays from its cached file instead of streaming.
		assertFalse(audio.isStreaming());
		// Group 19 is offered only because the file is now in the cache, and deleting removes both
		// the map entry and the file.
		contextAction(2, 19);
		assertFalse(shared.isInCache(url));
		assertFalse(new File(shared.getFilePath(url)).exists());
	}
}
