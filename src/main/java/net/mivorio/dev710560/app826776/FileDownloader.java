/*
 * Downloads a URL into a file on the IntentService worker thread, one request at a time, and
 * reports each stage as a local broadcast that carries all extras of the requesting intent.
 * onHandleIntent reads the request and calls downloadFile, which holds a Wi-Fi lock while
 * HttpDownloader streams the body and asks a ProgressReporter for chunk sizes and progress. Cancel
 * requests arrive in onStartCommand on another thread and set volatile flags on the service and on
 * the current reporter. The reporter's next progress call then asks the transfer to stop, and
 * onHandleIntent broadcasts CANCELLED instead of DOWNLOADED.
 */
package net.mivorio.dev710560.app826776;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Turns HttpDownloader callbacks into PROGRESS broadcasts for one download; cancelled is
     * written from onStartCommand or onDestroy while the worker thread reads it, hence volatile.
     */
    private final class ProgressReporter implements HttpDownloader.DownloadCallback {

        private long totalBytes;
        private String fromUri;
        private Intent baseIntent;
        volatile boolean cancelled;

        ProgressReporter(String uri, Intent intent) {
            fromUri = uri;
            baseIntent = intent;
        }

        @Override
        public final int getChunkSize() {
            // Chunks are 5% of the total but never under 2097152 bytes (2 MiB): a 100,000,000-byte
            // file gives 5,000,000, while an unknown total of 0 gives 2097152; the cast caps very
            // large totals at Integer.MAX_VALUE.
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }

        // Returns true when the download should be aborted.
        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel no further progress is broadcast, and the returned true tells the
            // caller to abort.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, baseIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * URL and timestamp of the download now running, read by onStartCommand to decide whether a
     * cancel request applies to it.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    volatile ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file on success, null on missing arguments or an IOException (after
     * an ERROR broadcast); the IllegalArgumentException for an unguessable name is not caught
     * here.
     */
    private File downloadFile(String fromUriString, String filePath, String acceptContentType, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent baseIntent) {
        if (fromUriString == null || filePath == null) {
            return null;
        }
        File destFile = new File(filePath);
        // A directory target gets a name guessed from the URL, so a URL ending in /b.zip saved to
        // a directory d becomes d/b.zip.
        if (destFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUriString, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destFile = new File(destFile, filename);
        }
        // With overwrite off an existing file is returned untouched, with no network call and no
        // DOWNLOADING broadcast, and the caller still reports DOWNLOADED.
        if (!overwrite && destFile.exists()) {
            return destFile;
        }
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wl != null) {
                // Without reference counting, the single release in finally frees the lock however
                // it was acquired.
                wl.setReferenceCounted(false);
                try {
                    wl.acquire();
                } catch (UnsupportedOperationException ex) {
                    // A refused lock is only logged; the download continues without it.
                    ex.printStackTrace();
                }
            }

            broadcastDownloading(fromUriString, destFile.getAbsolutePath(), baseIntent);

            // Stored in a field so a cancel from onStartCommand can reach this reporter; it gets
            // its own copy of the request intent.
            progressReporter = new ProgressReporter(fromUriString, new Intent(baseIntent));
            if (fromUriString == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpDownloader.openConnection(fromUriString, acceptContentType, null, 30000, 60000);
            if (connection != null) {
                // Rejected types become a FileNotFoundException, an IOException, so they follow
                // the ERROR path below.
                if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.downloadToFile(connection, destFile, progressReporter);
            }
            return destFile;
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(fromUriString, ex.getMessage(), baseIntent);
        } finally {
            // Checked with isHeld because acquire may have failed or been skipped.
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }
        return null;
    }

    /**
     * Every broadcast builds a fresh intent, copies all request extras so receivers can match it
     * to their request, then sets FROM_URI and stage-specific extras, which overwrite copied keys
     * of the same name.
     */
    private void broadcastCancelled(String fromUriString, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev710560.app826776.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) {
            intent.putExtras(baseIntent);
        }
        intent.putExtra("net.mivorio.dev710560.app826776.extra.FROM_URI", fromUriString);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUriString, String filePath, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev710560.app826776.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) {
            intent.putExtras(baseIntent);
        }
        intent.putExtra("net.mivorio.dev710560.app826776.extra.FROM_URI", fromUriString);
        intent.putExtra("net.mivorio.dev710560.app826776.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUriString, String filePath, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev710560.app826776.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) {
            intent.putExtras(baseIntent);
        }
        intent.putExtra("net.mivorio.dev710560.app826776.extra.FROM_URI", fromUriString);
        intent.putExtra("net.mivorio.dev710560.app826776.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUriString, String errorMessage, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev710560.app826776.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) {
            intent.putExtras(baseIntent);
        }
        intent.putExtra("net.mivorio.dev710560.app826776.extra.FROM_URI", fromUriString);
        intent.putExtra("net.mivorio.dev710560.app826776.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * TOTAL_BYTES stays 0 until HttpDownloader calls setTotalBytes.
     */
    private void broadcastProgress(String fromUriString, long progressBytes, long totalBytes, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev710560.app826776.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) {
            intent.putExtras(baseIntent);
        }
        intent.putExtra("net.mivorio.dev710560.app826776.extra.FROM_URI", fromUriString);
        intent.putExtra("net.mivorio.dev710560.app826776.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("net.mivorio.dev710560.app826776.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before onStartCommand and
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Lets a running transfer stop at its next progress report when the service is destroyed.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand.
        if ("net.mivorio.dev710560.app826776.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Resetting here discards a cancel that was meant for the previous download.
        cancelled = false;
        fromUri = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.FROM_URI");
        timestamp = intent.getLongExtra("net.mivorio.dev710560.app826776.extra.TIMESTAMP", 0L);
        String filePath = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.TO_PATH");
        String acceptContentType = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.mivorio.dev710560.app826776.extra.UNACCEPTABLE_MIME_TYPES");
        // Missing OVERWRITE means an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("net.mivorio.dev710560.app826776.extra.OVERWRITE", true);
        // Without a URL or path nothing is downloaded; only ERROR is sent.
        if (fromUri == null || filePath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File file = downloadFile(fromUri, filePath, acceptContentType, unacceptableMimeTypes, overwrite, intent);
            // Checked before the result, so a cancelled download reports CANCELLED even if a file
            // or an earlier ERROR came back; a null result that is not cancelled sends nothing
            // more, as ERROR was already broadcast.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (file != null) {
                broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("net.mivorio.dev710560.app826776.FileDownloader.action.CANCEL")) {
                String toCancel = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.FROM_URI");
                long toCancelTimestamp = intent.getLongExtra("net.mivorio.dev710560.app826776.extra.TIMESTAMP", 0);
                // A missing timestamp (0) on either side matches; otherwise the cancel must not
                // predate the download, e.g. running 1000 is cancelled by 1000 or 1200 but not by
                // 900.
                boolean timestampMatches = (toCancelTimestamp == 0 || timestamp == 0 || (toCancelTimestamp >= timestamp));
                // A cancel without a URL stops whatever is running; an empty URL never matches;
                // any other URL must equal the running one.
                if (toCancel == null || (toCancel.length() > 0 && toCancel.equals(fromUri) && timestampMatches)) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    // The download stops at its next progress report; onHandleIntent then
                    // broadcasts CANCELLED. Queued downloads still run.
                }
            }
        }
        // Cancel intents still go to IntentService, so that it stops itself once the queue is empty;
        // onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }
}
