/*
 * Exercises AudioCacheService and the intent services it starts against a local HTTP server. Each
 * test sends cache actions straight to onStartCommand, takes the started service intent back out
 * of the Robolectric application, and runs that service synchronously. Every local broadcast whose
 * action setUp registers is recorded, and received() flushes the main looper before filtering
 * them, so a test reads broadcasts only after the work that sends them. The /slow.mp3 handler
 * calls halfway between its two halves, which lets a test cancel from the server thread while a
 * download is still reading.
 */
package net.mivorio.dev710560.app826776;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	private static final String P = "net.mivorio.dev710560.app826776.";
	/**
	 * 3 << 20 is 3145728 bytes, the length that every full download and final progress broadcast
	 * is checked against.
	 */
	private static final byte[] SONG = bytes(3 << 20);

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private HttpServer server;
	private String base;
	// Run by the server halfway through /slow.mp3, while the download is in progress.
	private volatile Runnable halfway;
	private ServiceController<AudioCacheService> cacheService;

	private static byte[] bytes(int length)
	{
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++)
		{
			// Each byte is the low eight bits of i * 31; for example i = 9 gives 279, stored as
			// 23, and the pattern repeats every 256 bytes.
			data[i] = (byte) (i * 31);
		}
		return data;
	}

	@Before
	public void setUp() throws IOException
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 takes any free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// The declared length matches the body, so the client sees a complete 3145728-byte
			// response.
			exchange.sendResponseHeaders(200, SONG.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(SONG);
			}
		});
		server.createContext("/page.html", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			// A length of 0 makes the server send the body chunked; the cancel test expects this
			// HTML content type to be refused with the content-type error.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<html></html>".getBytes());
			exchange.close();
		});
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// The header promises two copies of SONG, but the second is written only after halfway
			// returns; if the client has gone by then, the write fails and the IOException is
			// swallowed. halfway must be set before anything requests /slow.mp3.
			exchange.sendResponseHeaders(200, 2 * SONG.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(SONG);
				// Flushing pushes the first half to the client before halfway runs, so the
				// download is mid-transfer when it is cancelled.
				out.flush();
				halfway.run();
				out.write(SONG);
			}
			catch (IOException e)
			{
				// The client stopped reading.
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		// Every cache and downloader broadcast is recorded, whichever ones a test later reads.
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "STATUS_CHANGE", "SAVED"})
		{
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
		{
			filter.addAction(P + "FileDownloader.broadcast." + action);
		}
		// An intent carrying the default category would not match a filter that lacks it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// LocalBroadcastManager posts its deliveries to the main looper, which received() runs.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		server.stop(0);
		// Its receivers stay registered with the process-wide LocalBroadcastManager until then.
		if (cacheService != null)
		{
			cacheService.destroy();
		}
	}

	private AudioCacheService startCacheService()
	{
		// Kept in the field so tearDown can destroy it.
		cacheService = Robolectric.buildService(AudioCacheService.class).create();
		return cacheService.get();
	}

	private List<Intent> received(String action)
	{
		// Pending broadcasts reach the list only once the main looper runs here.
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> found = new ArrayList<>();
		for (Intent intent : broadcasts)
		{
			// The action must match exactly: P plus the given suffix, for example
			// AudioCache.broadcast.DOWNLOADED.
			if ((P + action).equals(intent.getAction()))
			{
				found.add(intent);
			}
		}
		return found;
	}

	private Intent cacheIntent(String action, String extraName, String value)
	{
		// An explicit intent to AudioCacheService; the action and the extra name both get the
		// package prefix, so FROM_URI becomes P + "extra.FROM_URI".
		return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra." + extraName, value);
	}

	/** The intent AudioCacheService started for the given service class. */
	private Intent started(Class<?> cls)
	{
		// Each call consumes the next started service, so calls must follow the order in which the
		// starts happened.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void downloadCachesTheFileThenAnswersAlreadyInCacheAndDeleteRemovesIt() throws Exception
	{
		AudioCacheService service = startCacheService();
		String url = base + "/song.mp3";
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		Intent download = cacheIntent("DOWNLOAD", "FROM_URI", url)
				.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
		// A download with autoplay puts the service in the foreground until the download ends.
		service.onStartCommand(download, 0, 1);
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertFalse(shadowOf(service).isForegroundStopped());

		// handleIntent runs onHandleIntent on this thread, so the whole download is over when it
		// returns.
		Robolectric.buildIntentService(FileDownloader.class, started(FileDownloader.class)).create().handleIntent();
		assertEquals(1, received("AudioCache.broadcast.DOWNLOADING").size());
		List<Intent> progress = received("FileDownloader.broadcast.PROGRESS");
		// The last progress broadcast carries the full 3145728 bytes.
		assertEquals(SONG.length, progress.get(progress.size() - 1).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
		String path = received("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH");
		assertEquals(CacheSettings.getCacheDirectory(), new File(path).getParent());
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isInCache(url));
		assertTrue(shadowOf(service).isForegroundStopped());
		// Autoplay fires the PendingIntent, which is recorded as the application's first
		// broadcast.
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

		// Already cached: no download, and the service stays out of the foreground.
		service.onStartCommand(cacheIntent("DOWNLOAD", "FROM_URI", url), 0, 2);
		assertEquals(path, received("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(P + "extra.TO_PATH"));
		// No FileDownloader is started for a URL that is already cached.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());

		// Any AsyncTask the delete starts runs inline, so the file is gone before the checks.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		service.onStartCommand(cacheIntent("DELETE", "FROM_URI", url), 0, 3);
		assertEquals(path, received("AudioCache.broadcast.DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isInCache(url));
	}

	@Test
	public void cancelledDownloadEndsCancelledAndAnHtmlAnswerEndsInError()
	{
		AudioCacheService service = startCacheService();
		String slow = base + "/slow.mp3";
		// The download queues a FileDownloader start, which started() reads back below.
		service.onStartCommand(cacheIntent("DOWNLOAD", "FROM_URI", slow), 0, 1);
		// The downloader is created without an intent, so the same instance can take the cancel
		// mid-download and then the HTML request.
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
		Intent download = started(FileDownloader.class);
		// Runs on the server thread after the first 3145728 bytes: cancelDownload queues a second
		// FileDownloader intent, which is delivered straight to the downloader that is still
		// reading.
		halfway = () -> {
			service.cancelDownload(slow);
			downloader.onStartCommand(started(FileDownloader.class), 0, 2);
		};
		// Blocks until the transfer ends or is abandoned, with halfway run in between.
		downloader.onHandleIntent(download);
		List<Intent> states = received("AudioCache.broadcast.STATUS_CHANGE");
		assertEquals("CANCELLED", states.get(states.size() - 1).getStringExtra(P + "extra.STATUS"));
		assertEquals(1, received("FileDownloader.broadcast.CANCELLED").size());
		assertTrue(received("AudioCache.broadcast.DOWNLOADED").isEmpty());
		// The partial file is removed, and no DOWNLOADED broadcast is sent.
		assertFalse(new File(service.getFilePath(slow)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());

		String page = base + "/page.html";
		service.onStartCommand(cacheIntent("DOWNLOAD", "FROM_URI", page), 0, 3);
		// The HTML answer fails, and the error names the page URL.
		downloader.onHandleIntent(started(FileDownloader.class));
		Intent error = received("AudioCache.broadcast.ERROR").get(0);
		assertEquals(page, error.getStringExtra(P + "extra.FILE"));
		assertEquals("Unacceptable content-type.", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cacheIndexIsSavedAndLoadedBackWithItsItems()
	{
		AudioCacheService service = startCacheService();
		String url = base + "/song.mp3";
		// The item is marked as a finished download at position 1234 with a file name; these are
		// the values the reload must reproduce.
		service.setItemState(url, CacheItem.CacheState.DOWNLOADED);
		service.setInCache(url, true);
		service.setPosition(url, 1234);
		service.cache.setFileName(url, "song.mp3");

		service.onStartCommand(cacheIntent("SAVE_CACHE", "FILENAME", "index_test.dat"), 0, 1);
		// Saving goes through AudioCacheSaver, run synchronously like the downloader.
		Robolectric.buildIntentService(AudioCacheSaver.class, started(AudioCacheSaver.class)).create().handleIntent();
		assertEquals("index_test.dat", received("AudioCache.broadcast.SAVED").get(0).getStringExtra(P + "extra.FILENAME"));

		// null is registered under the name before loading, and the map obtained afterwards must
		// not be service.cache.
		AudioCacheService.registerCache("index_test.dat", null);
		service.onStartCommand(cacheIntent("LOAD_CACHE", "FILENAME", "index_test.dat"), 0, 2);
		Robolectric.buildIntentService(AudioCacheLoader.class, started(AudioCacheLoader.class)).create().handleIntent();
		AudioCacheMap loaded = AudioCacheService.getCache("index_test.dat");
		assertNotSame(service.cache, loaded);
		CacheItem item = loaded.getItem(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.downloaded);
		assertEquals(1234, item.position);
		// Both maps must resolve the URL to the same file path.
		assertEquals(service.getFilePath(url), loaded.getFilePath(url));
	}

	@Test
	public void itemsAddedBeforeTheFirstCacheIsSelectedAreKept()
	{
		AudioCacheService service = startCacheService();
		String url = base + "/song.mp3";
		service.setItemState(url, CacheItem.CacheState.DOWNLOADED);
		// Selecting the first cache must keep the item that was set before it.
		service.selectCache("audio_cache.dat");
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
	}

	@Test
	public void fileDownloaderDownloadsWithProgressAndHonoursCancel() throws Exception
	{
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
		// A request with no extras at all ends in the invalid-parameters error.
		downloader.onHandleIntent(new Intent());
		assertEquals(app.getString(R.string.error_invalid_parameters),
				received("FileDownloader.broadcast.ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
		// The target lies in the app's cache directory, passed directly rather than chosen by the
		// cache service.
		File slowFile = new File(app.getCacheDir(), "slow.mp3");
		// Mid-transfer, a CANCEL action for the same URL is delivered from the server thread to
		// the downloader being run.
		halfway = () -> downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL")
				.putExtra(P + "extra.FROM_URI", base + "/slow.mp3"), 0, 2);
		downloader.onHandleIntent(new Intent().putExtra(P + "extra.FROM_URI", base + "/slow.mp3")
				.putExtra(P + "extra.TO_PATH", slowFile.getPath()));
		assertEquals(1, received("FileDownloader.broadcast.CANCELLED").size());
		assertTrue(received("FileDownloader.broadcast.DOWNLOADED").isEmpty());
		// Cancelling leaves no partial file.
		assertFalse(slowFile.exists());

		// The same instance downloads the next request in full.
		File file = new File(app.getCacheDir(), "song.mp3");
		downloader.onHandleIntent(new Intent().putExtra(P + "extra.FROM_URI", base + "/song.mp3")
				.putExtra(P + "extra.TO_PATH", file.getPath()));
		assertEquals(file.getPath(), received("FileDownloader.broadcast.DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH"));
		Intent last = received("FileDownloader.broadcast.PROGRESS").get(received("FileDownloader.broadcast.PROGRESS").size() - 1);
		// Both the total and the progress in the last broadcast equal the full 3145728 bytes.
		assertEquals(SONG.length, last.getLongExtra(P + "extra.TOTAL_BYTES", 0));
		assertEquals(SONG.length, last.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
	}
}
