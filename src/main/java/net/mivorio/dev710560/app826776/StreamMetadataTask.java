/*
 * Only the first URL is used, opened with an empty header map. The TrackInfo is built off the main
 * thread, and onPostExecute passes it to the callback.
 */
package net.mivorio.dev710560.app826776;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL and hands them to a TrackInfoCallback.
 */
final class StreamMetadataTask extends TrackInfoLookupTask<String, TrackInfo>
{
	private final TrackInfoCallback callback;

	StreamMetadataTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		}
		catch (RuntimeException e)
		{
			// Any RuntimeException from setDataSource or the tag reads becomes a null result,
			// which the callback treats as an unreadable file.
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		callback.onTrackInfo(info);
	}
}
