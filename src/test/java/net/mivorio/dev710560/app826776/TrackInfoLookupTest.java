/*
 * Checks the three metadata lookups, each an AsyncTask that reports on the main thread.
 * MetadataFetchTask reads a stream server's status page into TrackMetadata, or reports an error
 * code with the page text. AssetMetadataTask and StreamMetadataTask read tags into TrackInfo.
 * Every result lands in one reports list in call order, so the asserts read positions from it.
 * Local servers on the loopback address answer the network lookups and are stopped after each
 * test.
 */
package net.mivorio.dev710560.app826776;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest
{
	/**
	 * The numeric loopback address is used, so no host name lookup is involved.
	 */
	private static final String LOOPBACK = "http://" + InetAddress.getLoopbackAddress().getHostAddress();

	/** What the lookups reported, in order. */
	private final List<Object> reports = new ArrayList<>();
	/**
	 * An error takes two slots in reports, the code and then the text.
	 */
	private final MetadataFetchTask.Listener statusListener = new MetadataFetchTask.Listener()
	{
		@Override
		public void onError(String text, int code)
		{
			reports.add(code);
			reports.add(text);
		}

		@Override
		public void onResult(TrackMetadata metadata)
		{
			reports.add(metadata);
		}
	};
	/**
	 * Tag lookups add their TrackInfo, or whatever they deliver, straight to reports.
	 */
	private final TrackInfoCallback tagCallback = reports::add;
	private StreamServer streamServer;
	private HttpServer pageServer;

	@After
	public void stopServers()
	{
		if (streamServer != null)
			streamServer.stop();
		if (pageServer != null)
			pageServer.stop(0);
	}

	@SafeVarargs
	private static <P> void runOnMainThread(AsyncTask<P, ?, ?> task, P... params) throws Exception
	{
		// get() waits for doInBackground to finish, and idling the main looper then runs the
		// delivery to the listener.
		task.execute(params).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private StreamServer startStreamServer() throws Exception
	{
		// Serves the app's own tone.wav asset, so the tag tests and the stream share one file.
		streamServer = new StreamServer(new File("src/main/assets/tone.wav"), 0);
		streamServer.start();
		return streamServer;
	}

	@Test
	public void liveStreamGetsTheStatusItsServerServes() throws Exception
	{
		StreamServer server = startStreamServer();
		// A listener stays connected while the status is fetched, so the server counts one current
		// listener.
		try (InputStream listener = new URL(server.url("/")).openStream())
		{
			listener.read(new byte[100]);
			runOnMainThread(new MetadataFetchTask(statusListener), server.url("/"));
		}
		TrackMetadata status = (TrackMetadata) reports.get(0);
		assertEquals(1, reports.size());
		// The three listener counts are 1 from the open connection, and the song is the served
		// file's name, tone.
		assertEquals(Arrays.asList(1, 1, 1, 32, 1, 64, "tone"), Arrays.asList(status.currentListeners, status.online,
				status.peakListeners, status.maxListeners, status.uniqueListeners, status.bitrate, status.getCurrentSong()));
	}

	@Test
	public void assetGetsItsTags() throws Exception
	{
		AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("tone.wav");
		// Tags are keyed by the same descriptor, offset and length the task gets from the
		// AssetFileDescriptor, so the shadow retriever finds them.
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		runOnMainThread(new AssetMetadataTask(tagCallback), file);
		TrackInfo info = (TrackInfo) reports.get(0);
		// Tags that were never added come back null, here the album.
		assertEquals(Arrays.asList("Tone", "Mivorio", null, "2024"), Arrays.asList(info.title, info.artist, info.album, info.year));
	}

	@Test
	public void remoteFileGetsItsTags() throws Exception
	{
		String url = startStreamServer().url("/tone.wav");
		// For a remote file the tags are keyed by the URL string itself.
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		runOnMainThread(new StreamMetadataTask(tagCallback), url);
		TrackInfo info = (TrackInfo) reports.get(0);
		assertEquals(Arrays.asList(null, "Mivorio", "Tones", null), Arrays.asList(info.title, info.artist, info.album, info.year));
	}

	@Test
	public void pageThatIsNoStatusPageGivesItsTextAndCode() throws Exception
	{
		String page = "<html><body>Stream not found</body></html>";
		pageServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Only /7.html answers here. The page text can only come back if the task, given /live,
		// requests /7.html on the same host and port.
		pageServer.createContext("/7.html", exchange -> {
			exchange.sendResponseHeaders(200, page.length());
			exchange.getResponseBody().write(page.getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		pageServer.start();
		runOnMainThread(new MetadataFetchTask(statusListener), LOOPBACK + ":" + pageServer.getAddress().getPort() + "/live");
		// After onError the listener still gets onResult with null, so one failed fetch gives
		// code, text and null.
		assertEquals(Arrays.asList(MetadataFetchTask.NOT_STATUS_PAGE, page, null), reports);
	}

	@Test
	public void unreachableHostFails() throws Exception
	{
		int closedPort;
		// Binding port 0 and then closing the socket yields a port that nothing listens on
		// afterwards, so the connection is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			closedPort = socket.getLocalPort();
		}
		runOnMainThread(new MetadataFetchTask(statusListener), LOOPBACK + ":" + closedPort + "/");
		assertEquals(3, reports.size());
		assertEquals(MetadataFetchTask.FETCH_FAILED, reports.get(0));
		// The error text in slot 1 is not checked, and slot 2 is the null result.
		assertNull(reports.get(2));
	}

	@Test
	public void statusPageRules()
	{
		MetadataFetchTask task = new MetadataFetchTask(statusListener);
		// The body holds seven comma fields. The seventh, the song, keeps any further commas, and
		// the body tag may be upper case and carry attributes.
		TrackMetadata status = task.parse("<HTML><BODY class=x>\n3,1,7,50,2,128,Artist - Song, live\n</BODY></HTML>");
		assertEquals(Arrays.asList(3, 1, 7, 50, 2, 128, "Artist - Song, live"), Arrays.asList(status.currentListeners,
				status.online, status.peakListeners, status.maxListeners, status.uniqueListeners, status.bitrate,
				status.getCurrentSong()));
		// An empty last field gives an empty song, not null.
		assertEquals("", task.parse("<body>0,0,0,32,0,0,</body>").getCurrentSong());

		// Fewer than seven fields gives SHORT_STATUS, with the whole page as the error text.
		assertNull(task.parse("<body>3,1,7</body>"));
		assertEquals(MetadataFetchTask.SHORT_STATUS, task.errorCode);
		assertEquals("<body>3,1,7</body>", task.errorText);

		// A non-numeric first field, a non-numeric count and a page with no body tags each give
		// NOT_STATUS_PAGE.
		for (String garbage : new String[] {"<body>Hello, world,a,b,c,d,e</body>", "<body>3,1,x,50,2,128,song</body>",
				"3,1,7,50,2,128,song"})
		{
			assertNull(garbage, task.parse(garbage));
			assertEquals(garbage, MetadataFetchTask.NOT_STATUS_PAGE, task.errorCode);
		}
	}
}
