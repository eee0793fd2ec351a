package net.mivorio.dev710560.app826776;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up the status of a live stream from the stream's URL: the /7.html page of the
 * SHOUTcast-style server on the stream's host, whose body is the line
 * "current,status,peak,max,unique,bitrate,song".
 */
final class MetadataFetchTask extends TrackInfoLookupTask<String, TrackMetadata>
{
	/** The page's body holds no status line. */
	static final int NOT_STATUS_PAGE = -1;
	/** No page: the host could not be reached or did not give it. */
	static final int FETCH_FAILED = -2;
	/** The status line has fewer than its seven fields. */
	static final int SHORT_STATUS = -3;

	private static final int TIMEOUT_MS = 10000;
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** Gets the outcome of a lookup on the main thread. */
	interface Listener
	{
		/**
		 * The lookup gave no status: the page's text (the failure's reason for FETCH_FAILED) and one
		 * of the codes above. onResult(null) follows.
		 */
		void onError(String text, int code);

		/** The status, or null after onError. */
		void onResult(TrackMetadata metadata);
	}

	private final Listener listener;
	String errorText;
	int errorCode;

	MetadataFetchTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls)
	{
		String page;
		try
		{
			page = fetch(new URL(new URL(urls[0]), "/7.html"));
		}
		catch (IOException e)
		{
			errorText = e.toString();
			errorCode = FETCH_FAILED;
			return null;
		}
		return parse(page);
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata)
	{
		if (metadata == null)
			listener.onError(errorText, errorCode);
		listener.onResult(metadata);
	}

	/** The status on a page, or null with errorText and errorCode set when it isn't a status page. */
	TrackMetadata parse(String page)
	{
		errorText = page;
		errorCode = NOT_STATUS_PAGE;
		Matcher body = BODY.matcher(page);
		if (!body.find())
			return null;
		String[] fields = body.group(1).trim().split(",", 7);
		try
		{
			int current = Integer.parseInt(fields[0].trim());
			if (fields.length < 7)
			{
				errorCode = SHORT_STATUS;
				return null;
			}
			return new TrackMetadata(current, Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
					Integer.parseInt(fields[5].trim()), fields[6]);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	private static String fetch(URL url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// A SHOUTcast v1 server answers /7.html with its stream unless the client is a browser.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		try
		{
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; )
				page.write(buffer, 0, n);
			return page.toString("UTF-8");
		}
		finally
		{
			connection.disconnect();
		}
	}
}
