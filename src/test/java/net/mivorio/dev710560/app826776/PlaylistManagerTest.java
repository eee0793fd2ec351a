/*
 * Drives the per-screen playlist managers as intent services. Each test sends an action intent
 * (EXPAND, SAVE, LOAD or CANCEL) and runs it on the service. It then idles the main looper, so the
 * local broadcasts the job posted reach a receiver that records them in order. The managers keep
 * the current playlist in static state, set and read through setCurrentPlaylist and
 * getCurrentPlaylist. The status of the last job is read back with readStatus. Action names carry
 * the screen name, while extras share one prefix for every screen.
 */
package net.mivorio.dev710560.app826776;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The playlist managers driven as the screens drive them: intents in, local broadcasts out. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Package prefix shared by class names, service extras and action names below.
	 */
	private static final String P = "net.mivorio.dev710560.app826776.";
	/**
	 * Extras use this one prefix for every screen; only the actions carry the screen name.
	 */
	private static final String EXTRA = "net.mivorio.dev710560.app826776.PlaylistManager.extra.";
	private static final String FILE = "Audio358429_playlist.json";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Collects every broadcast intent in arrival order; JUnit builds a new instance per test, so
	 * it starts empty each time.
	 */
	private final List<Intent> received = new ArrayList<>();

	/** Listens to one manager's broadcasts; returns its action prefix. */
	private String listen(String screen)
	{
		// A manager's actions and broadcasts both sit under this prefix, for example
		// net.mivorio.dev710560.app826776.Audio358429.PlaylistManager.action.LOAD.
		String prefix = "net.mivorio.dev710560.app826776." + screen + ".PlaylistManager.";
		IntentFilter filter = new IntentFilter();
		// All five broadcast actions are registered, so a test sees errors and misses and not only
		// the result it expects.
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(prefix + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
		return prefix;
	}

	private void run(Class<? extends IntentService> manager, Intent intent)
	{
		// handleIntent runs onHandleIntent on the calling thread, so the job is done when this
		// returns. The broadcasts it sent are delivered only when the main looper is idled next.
		Robolectric.buildIntentService(manager, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> actions()
	{
		List<String> actions = new ArrayList<>();
		for (Intent intent : received)
			actions.add(intent.getAction().replaceAll(".*\\.", ""));
		return actions;
	}

	private static Playlist playlist(String id, int tracks)
	{
		String[] files = new String[tracks];
		for (int i = 0; i < tracks; i++)
			files[i] = "https://example.com/" + i + ".mp3";
		// The same URL array serves as files, titles and descriptions, and no track types are
		// passed.
		return new Playlist.PlaylistExpander(id, null).addTracks(files, files, files, new String[0]).toPlaylist();
	}

	@Test
	public void expandBuildsThePlaylistFromTheArraysThenSavesIt()
	{
		String prefix = listen("Audio358429");
		Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander("owner", null);
		skeleton.audioFolder = "Audio358429/folder";
		skeleton.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// The skeleton carries only the owner id, folder and repeat mode. Expanding must keep
		// these while it adds the tracks from the resource arrays.
		Audio358429_PlaylistManager.setCurrentPlaylist(skeleton.toPlaylist());

		run(Audio358429_PlaylistManager.class, new Intent(prefix + "action.EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio358429_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio358429_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio358429_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio358429_track_types)
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

		// The manager expands first and then saves, because SAVE_AFTER_EXPANDING is set.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
		assertEquals("owner", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = Audio358429_PlaylistManager.getCurrentPlaylist();
		// The Audio358429 arrays give four tracks, and the second of them is an asset titled Track
		// 2.
		assertEquals(4, expanded.size());
		assertEquals("Track 2", expanded.getItem(1).title);
		assertTrue(expanded.getItem(1).isAsset());
		assertEquals("Audio358429/folder", expanded.audioFolder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
		assertTrue(new File(app.getFilesDir(), FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio358429_PlaylistManager.readStatus(app));
	}

	@Test
	public void expandedPlaylistReachesTheAudioServiceWaitingForIt() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		for (String screen : new String[] {"Audio358427", "Audio358429", "Audio358431", "Audio358432", "Audio358433",
				"Audio358434", "Audio358435", "Audio358436", "Audio358439", "Audio358440", "Audio358441"})
		{
			Class<? extends IntentService> manager = Class.forName(P + screen + "_PlaylistManager").asSubclass(IntentService.class);
			// Audio358435's manager exposes setSharedPlaylist in place of setCurrentPlaylist. Each
			// manager gets an empty playlist whose id is the screen name, which is the id the PLAY
			// request names.
			manager.getDeclaredMethod(screen.equals("Audio358435") ? "setSharedPlaylist" : "setCurrentPlaylist", Playlist.class)
					.invoke(null, new Playlist.PlaylistExpander(screen, null).toPlaylist());
			// PLAY for a playlist the service doesn't hold waits for its manager.
			audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra(P + "extra.PLAYLIST_ID", screen)
					.putExtra(P + "extra.TRACK_INDEX", 1)
					.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, new Intent(app, manager), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
			Intent expand = new Intent(P + screen + ".PlaylistManager.action.EXPAND");
			// Array names are screen_track_ plus a lower-case suffix. For example, TRACK_TYPES
			// lower-cases to track_types, and removing track_ leaves types, giving
			// Audio358429_track_types.
			for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"})
				expand.putExtra(EXTRA + array + "_RES_ID", app.getResources().getIdentifier(
						screen + "_track_" + array.toLowerCase().replace("track_", ""), "array", app.getPackageName()));
			run(manager, expand);
			// The expected size is the length of the screen's files array. The service must then
			// be on index 1, the TRACK_INDEX of the PLAY request that was waiting.
			int tracks = app.getResources().getStringArray(expand.getIntExtra(EXTRA + "FILES_RES_ID", 0)).length;
			assertEquals(screen, tracks, audio.getPlaylist().size());
			assertEquals(screen, 1, audio.getPlaylist().getCurrentIndex());
		}
	}

	@Test
	public void savedPlaylistLoadsBackFresh()
	{
		String prefix = listen("Audio358429");
		Playlist saved = playlist("owner", 3);
		// A current index of 2 is set so the check below shows the index survives a save and load.
		saved.setCurrentIndex(2);
		Audio358429_PlaylistManager.setCurrentPlaylist(saved);
		run(Audio358429_PlaylistManager.class, new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
		// Clearing the static playlist means the LOAD result can only come from the file.
		Audio358429_PlaylistManager.setCurrentPlaylist(null);

		run(Audio358429_PlaylistManager.class, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE));

		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), actions());
		assertEquals(PlaylistStatus.FRESH, Audio358429_PlaylistManager.readStatus(app));
		Playlist loaded = Audio358429_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isSamePlaylist(saved));
		assertEquals(saved.getItemUri(1), loaded.getItemUri(1));
		assertEquals(2, loaded.getCurrentIndex());
		// Items built from https URLs come back cacheable after loading.
		assertTrue(loaded.getItem(0).isCacheable());
	}

	@Test
	public void staleOrMissingFileIsNotLoaded() throws Exception
	{
		String prefix = listen("Audio358429");
		FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "old.json"));
		// A timestamp of 0 makes the file count as stale rather than missing.
		out.write("{\"timestamp\":0}".getBytes("UTF-8"));
		out.close();

		run(Audio358429_PlaylistManager.class, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
		// none.json is never written, so this load finds no file.
		run(Audio358429_PlaylistManager.class, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "none.json"));

		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), actions());
		assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("NOT_FOUND", received.get(1).getStringExtra(EXTRA + "STATUS"));
		// The status records only the last job, here the missing file.
		assertEquals(PlaylistStatus.NOT_FOUND, Audio358429_PlaylistManager.readStatus(app));
	}

	@Test
	public void cancelStopsTheJobUnderWay()
	{
		String prefix = listen("Audio358429");
		Audio358429_PlaylistManager.setCurrentPlaylist(playlist("owner", 1));
		Audio358429_PlaylistManager manager = Robolectric.buildIntentService(Audio358429_PlaylistManager.class).create().get();
		// CANCEL goes through onStartCommand, the path a start request takes, while SAVE and LOAD
		// are handed straight to onHandleIntent. The cancel still applies to the jobs handled
		// after it.
		manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);

		manager.onHandleIntent(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
		manager.onHandleIntent(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE));
		shadowOf(Looper.getMainLooper()).idle();

		// Only the last broadcast is pinned, since the SAVE before the load is not checked for one
		// outcome.
		assertEquals("ERROR", actions().get(actions().size() - 1));
		assertFalse(actions().contains("PLAYLIST_LOADED"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio358429_PlaylistManager.readStatus(app));
	}

	@Test
	public void manager358436LoadsAsItsSiblingsDo()
	{
		String prefix = listen("Audio358436");
		Audio358436_PlaylistManager.setCurrentPlaylist(playlist("owner", 2));
		run(Audio358436_PlaylistManager.class, new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
		Audio358436_PlaylistManager.setCurrentPlaylist(null);

		// createLoadIntent builds the same LOAD intent the other tests write by hand, and
		// getStatus reads the status as readStatus does for Audio358429.
		run(Audio358436_PlaylistManager.class, Audio358436_PlaylistManager.createLoadIntent(app, FILE));

		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), actions());
		assertEquals(2, Audio358436_PlaylistManager.getCurrentPlaylist().size());
		assertEquals(PlaylistStatus.FRESH, Audio358436_PlaylistManager.getStatus(app));
	}
}
