package net.mivorio.dev710560.app826776;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP download to a file, with progress reports.
 */
public final class HttpDownloader
{
    public interface DownloadCallback
    {
        /** Number of bytes between progress reports. */
        int getChunkSize();

        /** @return True to abort the download. */
        boolean onProgress(long progressBytes);

        /** Called with the length the server announces, or -1 when it announces none. */
        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader()
    {
    }

    /**
     * @param acceptContentType Value of the Accept header, or null for none.
     * @param requestHeaders Further request headers, or null for none.
     */
    public static HttpURLConnection openConnection(String url, String acceptContentType, Map<String, String> requestHeaders,
            int connectTimeout, int readTimeout) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptContentType != null)
        {
            connection.setRequestProperty("Accept", acceptContentType);
        }
        if (requestHeaders != null)
        {
            for (Map.Entry<String, String> header : requestHeaders.entrySet())
            {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    /**
     * @return True if the response's MIME type (parameters left out) is one of mimeTypes.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes)
    {
        String type = connection.getContentType();
        if (type == null)
        {
            return false;
        }
        int end = type.indexOf(';');
        return mimeTypes.contains((end < 0 ? type : type.substring(0, end)).trim().toLowerCase(Locale.US));
    }

    /**
     * Writes the response body to file, reporting progress every chunk and at the end. A download
     * that fails or is aborted by the callback leaves no file behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException
    {
        callback.setTotalBytes(connection.getContentLength());
        long chunk = callback.getChunkSize();
        long done = 0;
        long nextReport = chunk;
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) >= 0)
            {
                out.write(buffer, 0, count);
                done += count;
                if (done >= nextReport)
                {
                    nextReport = done + chunk;
                    if (callback.onProgress(done))
                    {
                        return;
                    }
                }
            }
            complete = !callback.onProgress(done);
        }
        finally
        {
            connection.disconnect();
            if (!complete)
            {
                file.delete();
            }
        }
    }
}
