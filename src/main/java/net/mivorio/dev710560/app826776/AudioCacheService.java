package net.mivorio.dev710560.app826776;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service for managing the audio file cache.
 * <p>
 * Downloads are done by {@link FileDownloader}; cache files are loaded, saved and updated by AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater. Their results arrive as local broadcasts.
 * @see FileDownloader
 */
public class AudioCacheService extends Service implements AudioCacheEvents
{
    // Name in shared preferences for tracking which caches were retrieved but not found.
    private static final String NOTFOUND_CACHES_PREF_NAME = "AudioCacheService";
    // Map used to track caches by name so they can be re-used without reloading.
    private static Map<String, AudioCacheMap> caches;

    // Name of the file backing the current cache.
    private String currentFile = "";
    // Name of the file that is about to be loaded (needed because we can get message to load before previous finishes.
    private String loadingFile;
    // Name of the file that is about to be saved (needed because we can get a message to save after it's already started)
    private String savingFile;
    // Name of a file to load once the current save finishes.
    private String pendingFile = "";
    // Start time of the most recent completed save.
    private long lastSaveTime;
    // Start time of the save in progress.
    private long saveStartTime;

    // The local broadcast manager for app-internal broadcasts.
    LocalBroadcastManager broadcaster;
    // The downloader receiver for handling broadcasts triggered by FileDownloader.
    private FileDownloaderReceiver downloaderReceiver;
    // The event receiver for handling broadcasts triggered by AudioCacheSaver.
    private AudioCacheSaverReceiver saverReceiver;
    // The event receiver for handling broadcasts triggered by AudioCacheLoader.
    private AudioCacheLoaderReceiver loaderReceiver;
    // The event receiver for handling broadcasts triggered by AudioCacheUpdater.
    private AudioCacheUpdaterReceiver updaterReceiver;
    // Builder for notification.
    private NotificationCompat.Builder notificationBuilder;
    // The notification manager.
    private NotificationManager notificationManager;
    // Set of items being downloaded.
    private Set<String> queuedDownloads;
    // Listener that we should call when file is deleted from cache.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDeleted(String fromURI, String toPath, boolean succeeded)
        {
            if (succeeded)
            {
                broadcastDeleted(fromURI, toPath);
            }
            else
            {
                broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    // Data structure for tracking all files stored in the cache.
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    // Time of the most recent change to the cache (used to detect unsaved changes).
    private long lastChangeTime;
    // Listener that we should call when status of any cache item changes.
    private Listener statusListener;
    // Number of active downloads - this is used to determine when to leave the foreground.
    private int activeDownloads;

    /**
     * Registers a cache so it can be re-used without reloading.
     * @param name Name of the cache to register.
     * @param cache The cache to register, or null to unregister the name.
     */
    public static void registerCache(String name, AudioCacheMap cache)
    {
        // Null or blank names are ignored, so getCache never finds anything under "".
        if (name != null && name.length() > 0)
        {
            if (caches == null)
            {
                // The map is static and created on first use, so registrations outlive a single
                // service instance. ConcurrentHashMap rejects null keys and values, which the
                // checks here keep out.
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null)
            {
                if (cache != null)
                {
                    caches.put(name, cache);
                }
                else
                {
                    // A null cache removes the name instead of storing null.
                    caches.remove(name);
                }
            }
        }
    }

    /**
     * Retrieves a cache by name.
     * @param name Name of the cache to retrieve.
     * @return The cache, or null if name is blank or invalid.
     */
    public static AudioCacheMap getCache(String name)
    {
        AudioCacheMap result = null;
        if (name != null && name.length() > 0)
        {
            if (caches != null)
            {
                result = caches.get(name);
            }
        }
        return result;
    }

    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            // The save goes under currentFile. When currentFile is blank, startSaving does nothing
            // and the changes stay only in memory.
            startSaving(currentFile, this.cache);
        }
    }

    // Marks a cache as "not found" so we don't try to load it again.
    private static void markNotFound(Context context, String name)
    {
        if (name != null && name.length() > 0)
        {
            // The "notfound_" prefix must match the key read in loadCache. apply() writes the flag
            // asynchronously.
            SharedPreferences prefs = context.getSharedPreferences(NOTFOUND_CACHES_PREF_NAME, Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + name, true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaving(String name, AudioCacheMap cache)
    {
        if (name != null && name.length() > 0 && cache != null)
        {
            // A second save of a name that is already being saved is dropped, not queued.
            // savingFile is cleared only by a SAVED, CANCELLED or ERROR result for that name, or
            // in onCreate/onDestroy. Until then, every save request for that name is ignored.
            if (!name.equals(savingFile))
            {
                Intent audioCacheSaverIntent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the file name before the saver starts, so it stays
                // reachable through getCache by that name while the save runs.
                registerCache(name, cache);
                audioCacheSaverIntent.putExtra("net.mivorio.dev710560.app826776.extra.FILENAME", name);
                savingFile = name;
                saveStartTime = System.currentTimeMillis();
                // Before Android O, ContextCompat.startForegroundService falls back to
                // startService.
                ContextCompat.startForegroundService(this, audioCacheSaverIntent);
            }
        }
    }

    /**
     * Called internally to change the file name for the cache.
     * @param fileName The name of the file to use for the cache.
     * @param saveExisting If true, the current cache data is merged into the cache registered under the new name.
     */
    private void setCurrentFile(String fileName, boolean saveExisting)
    {
        // Look up a cache already registered under this name.
        AudioCacheMap cache = getCache(fileName);
        boolean needToLoad = false;
        if (cache == null)
        {
            // When no cache is registered, start a new cache map so we can add to it. With
            // saveExisting, the current data is kept in it.
            AudioCacheMap existing = this.cache;
            this.cache = new AudioCacheMap(deleteListener);
            if (saveExisting && existing != null)
            {
                this.cache.merge(existing);
            }
            // A new map carries only the delete listener passed to its constructor. Without
            // stateListener, its state changes would neither stamp lastChangeTime nor be
            // broadcast.
            this.cache.stateListener = stateListener;
            // Register cache under new name so we don't have to reload data if we need to access it again.
            registerCache(fileName, this.cache);
            // Only a name with no registered map is read from disk. A registered map is reused as
            // it is.
            needToLoad = true;
        }
        else if (cache != null)
        {
            // Set listeners for new cache to trigger notifications.
            cache.deleteListener = deleteListener;
            cache.stateListener = stateListener;
            // Merge the existing data into the new cache.
            if (saveExisting && this.cache != null && cache != this.cache)
            {
                // The current data is merged into the registered map, which then becomes current.
                // The check skips merging a map into itself.
                cache.merge(this.cache);
            }
            this.cache = cache;
        }
        // currentFile is updated before loadFile runs. The loader receiver's plain LOADED branch
        // acts only when the loaded name equals currentFile, so reversing this order would make
        // the finished load be ignored.
        currentFile = fileName;

        // Load the data from the file.
        if (needToLoad)
        {
            // loadFile ignores the call if this name is already being loaded.
            loadFile(fileName);
        }
    }

    private Listener stateListener = new Listener()
    {
        @Override
        public void onStateChanged(String fromURI, CacheItem.CacheState state)
        {
            // Every item state change stamps lastChangeTime, which hasUnsavedChanges compares with
            // lastSaveTime.
            lastChangeTime = System.currentTimeMillis();

            // Broadcast status.
            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev710560.app826776.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.mivorio.dev710560.app826776.extra.STATUS", state.name());
            intent.putExtra("net.mivorio.dev710560.app826776.extra.FILE", fromURI);
            // broadcaster is assigned in onCreate, so state changes must not fire before the
            // service is created.
            broadcaster.sendBroadcast(intent);

            // Call status change listener if registered.
            if (statusListener != null)
            {
                statusListener.onStateChanged(fromURI, state);
            }
        }
    };

    private boolean hasUnsavedChanges()
    {
        // The comparison is strict. A change stamped in the same millisecond as the last save
        // counts as saved (1000 > 1000 is false). Both values start at 0, so a new instance
        // reports no unsaved changes until a state change, merge or load stamps lastChangeTime.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            // The channel id must match the channel created in onCreate on Android O and later.
            // The builder is reused, so every progress update edits the same notification.
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveFile(String name)
    {
        startSaving(name, cache);
    }

    /**
     * Adds a queued download to the set.
     * @param fromURI The source URI of the download.
     */
    private void addQueuedDownload(String fromURI)
    {
        if (this.queuedDownloads == null)
        {
            this.queuedDownloads = new ArraySet<>();
        }

        queuedDownloads.add(fromURI);
    }

    /**
     * Broadcasts a general error that is not tied to a downloaded item.
     * <p>
     * The FILE extra is set to a blank string so clients can distinguish it from an error due to a failed download.
     */
    final void broadcastError()
    {
        Intent intent = new Intent("net.mivorio.dev710560.app826776.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The blank FILE extra lets clients tell this general error apart from an error for one
        // item.
        intent.putExtra("net.mivorio.dev710560.app826776.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for the named file unless that file is already being loaded. Clears the pending
     * file if it is the same one.
     * @param name Name of the file to load into the cache.
     */
    final void loadFile(String name)
    {
        // loadingFile is cleared by this name's LOADED (when it is the current file), CANCELLED,
        // FILE_NOT_FOUND or ERROR result. Until then, repeated loads of the name are dropped.
        if (name != null && name.length() > 0 && !name.equals(loadingFile))
        {
            Intent audioCacheLoaderIntent = new Intent(this, AudioCacheLoader.class);
            audioCacheLoaderIntent.putExtra("net.mivorio.dev710560.app826776.extra.FILENAME", name);
            loadingFile = name;
            this.startService(audioCacheLoaderIntent);
            // A pending load for this name is satisfied by this load.
            if (name.equals(pendingFile))
            {
                pendingFile = "";
            }
        }
    }

    @Override
    public final void setPosition(String fromURI, int position)
    {
        if (cache != null)
        {
            cache.setPosition(fromURI, position);
        }
    }

    /**
     * Broadcasts download success.
     * @param fromURI Source URL of the download.
     * @param toPath Path of the file to which the download was stored.
     */
    final void broadcastDownloaded(String fromURI, String toPath)
    {
        Intent intent = new Intent("net.mivorio.dev710560.app826776.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev710560.app826776.extra.FROM_URI", fromURI);
        intent.putExtra("net.mivorio.dev710560.app826776.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public final void setItemState(String fromURI, CacheItem.CacheState state)
    {
        if (cache != null)
        {
            cache.setState(fromURI, state);
        }
    }

    @Override
    public final void setInCache(String fromURI, boolean inCache)
    {
        if (cache != null)
        {
            cache.setInCache(fromURI, inCache);
        }
    }

    /**
     * Starts the {@link FileDownloader} for the given file unless it is already queued or already in the cache.
     * <p>
     * If the file is already in the cache and overwrite is false, marks it as ready and broadcasts that it is
     * already in the cache.
     * @param fromURI Source URI of the file to download.
     * @param overwrite If true, re-downloads the file even if it is already in the cache.
     * @param autoplay If true, automatically plays the downloaded file upon completion.
     * @param autoplayIntent Intent to launch when downloaded successfully. Ignored if autoplay is false.
     * @return True if the file was queued, was already queued, or was already in the cache.
     */
    public final boolean downloadFile(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean enqueued = false;
        // An already queued item returns true without showing the notification or changing the
        // counter.
        if (isQueued(fromURI))
        {
            // Item is already in queue.
            enqueued = true;
        }
        else
        {
            // Only download if there is a cache and a source URI.
            if (cache != null && fromURI != null && fromURI.length() > 0)
            {
                if (!overwrite && this.cache.isInCache(fromURI))
                {
                    // File is already in cache. Make sure the file still exists.
                    String toPath = this.cache.getFilePath(fromURI);
                    File f = new File(toPath);
                    // If the cached file has disappeared, control falls through and the item is
                    // downloaded again even though overwrite is false.
                    if (f.exists())
                    {
                        // File exists, so don't overwrite.
                        this.cache.setState(fromURI, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("net.mivorio.dev710560.app826776.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("net.mivorio.dev710560.app826776.extra.FROM_URI", fromURI);
                        intent.putExtra("net.mivorio.dev710560.app826776.extra.TO_PATH", toPath);
                        broadcaster.sendBroadcast(intent);
                        // Returns without adding the item to queuedDownloads or entering the
                        // foreground, because no download is started.
                        return true;
                    }
                    // else - we'll re-download.
                }
                // Otherwise queue the download if the cache is available.
                if (CacheSettings.isCacheAvailable())
                {
                    // setState fires stateListener, which stamps lastChangeTime and broadcasts
                    // STATUS_CHANGE.
                    this.cache.setState(fromURI, CacheItem.CacheState.QUEUED);

                    // Make sure the cache directory exists.
                    File cacheDir = new File(this.cache.getDirectory());
                    // The result of mkdirs is not checked. It also returns false when the
                    // directory already exists.
                    cacheDir.mkdirs();

                    // Determine name to use for reference to file.
                    String fileName = AudioCacheMap.generateFileName(fromURI);
                    // The generated name is stored first, because getFilePath below reads it back
                    // to build TO_PATH.
                    this.cache.setFileName(fromURI, fileName);

                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("net.mivorio.dev710560.app826776.extra.FROM_URI", fromURI);
                    downloadIntent.putExtra("net.mivorio.dev710560.app826776.extra.TO_PATH", this.cache.getFilePath(fromURI));
                    // Only accept audio files.
                    downloadIntent.putExtra("net.mivorio.dev710560.app826776.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("net.mivorio.dev710560.app826776.extra.AUTOPLAY", autoplay);
                    // This tags the download with the cache file that is current at request time.
                    // Receivers compare the tag with currentFile when each broadcast arrives, so a
                    // download whose cache was switched away is routed to AudioCacheUpdater on
                    // completion.
                    downloadIntent.putExtra("net.mivorio.dev710560.app826776.extra.AUDIO_CACHE_FILENAME", currentFile);
                    downloadIntent.putExtra("net.mivorio.dev710560.app826776.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                    {
                        downloadIntent.putExtra("net.mivorio.dev710560.app826776.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloadIntent.putExtra("net.mivorio.dev710560.app826776.extra.OVERWRITE", overwrite);
                    ArrayList<String> exclusions = new ArrayList<>();
                    exclusions.add("text/html");
                    downloadIntent.putStringArrayListExtra("net.mivorio.dev710560.app826776.extra.UNACCEPTABLE_MIME_TYPES", exclusions);
                    // The download notification is shown only for a download that is started.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // activeDownloads counts foreground requests. The receivers decrement it and leave the
                    // foreground only when it reaches 0.
                    ++activeDownloads;
                    // Enters the foreground with the shared download notification. PROGRESS broadcasts
                    // update the same id, and stopForeground(true) removes it.
                    startForeground(R.id.audio_download_notification, notification);
                    this.startService(downloadIntent);
                    // The DOWNLOADING broadcast adds the same URI again. The set ignores the
                    // duplicate.
                    addQueuedDownload(fromURI);
                    enqueued = true;
                }
            }
        }

        return enqueued;
    }

    /**
     * Broadcasts deletion of a downloaded file.
     * @param fromURI Source URL of the deletion.
     * @param toPath Path of the file which was deleted.
     */
    final void broadcastDeleted(String fromURI, String toPath)
    {
        Intent intent = new Intent("net.mivorio.dev710560.app826776.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev710560.app826776.extra.FROM_URI", fromURI);
        intent.putExtra("net.mivorio.dev710560.app826776.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Loads the specified cache file using AudioCacheLoader so it is merged into the current cache and then
     * deleted. Does nothing if it is the current file or the file was previously found missing.
     * @param fileName Name of the cache file to load. If blank, it is ignored.
     */
    public final void loadCache(String fileName)
    {
        // A blank name does nothing.
        if (fileName.length() > 0)
        {
            boolean markedNotFound = false;
            if (fileName.length() > 0)
            {
                // Caches previously found missing are not loaded again.
                SharedPreferences prefs = getSharedPreferences(NOTFOUND_CACHES_PREF_NAME, Context.MODE_PRIVATE);
                if (prefs != null)
                {
                    markedNotFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!markedNotFound)
            {
                // The current file is never merged into itself.
                if (!fileName.equals(currentFile))
                {
                    Intent audioCacheLoaderIntent = new Intent(this, AudioCacheLoader.class);
                    audioCacheLoaderIntent.putExtra("net.mivorio.dev710560.app826776.extra.FILENAME", fileName);
                    // The loader's result broadcasts carry this extra back. The receiver uses it
                    // to choose between merging the data and simply adopting it.
                    audioCacheLoaderIntent.putExtra("net.mivorio.dev710560.app826776.extra.MERGE_AND_DELETE", true);
                    this.startService(audioCacheLoaderIntent);
                }
            }
        }
    }

    /**
     * Broadcasts an error for the given item.
     * @param fromURI Source URI of the item.
     * @param errorMessage Message describing the error.
     */
    final void broadcastErrorMessage(String fromURI, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev710560.app826776.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev710560.app826776.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("net.mivorio.dev710560.app826776.extra.FILE", fromURI);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Changes the currently loaded cache to the one specified by fileName. The current cache is registered and
     * saved first, unless there is no current file, in which case the current data is kept in the new cache.
     * @param fileName Name of the file to which the cache should be changed.
     * @see AudioCacheService#setCurrentFile(String, boolean)
     */
    public final void selectCache(String fileName)
    {
        if (fileName.length() > 0)
        {
            if (cache != null)
            {
                // Selecting the current file again neither saves nor reloads.
                if (fileName.equals(currentFile))
                {
                    // Loading the same file, so do nothing.
                    return;
                }

                // Register and save the current cache.
                if (currentFile != null && currentFile.length() > 0)
                {
                    // Registering the old map under its name lets a later switch back to it reuse
                    // the map through getCache instead of reloading it.
                    registerCache(currentFile, cache);
                    // saveFile saves this.cache, which at this point is still the old map. The new
                    // map is assigned only by setCurrentFile below, so the save has to come first.
                    saveFile(currentFile);
                }
                else
                {
                    // No current file yet, so keep the current data in the new cache.
                    setCurrentFile(fileName, true);
                    return;
                }
            }
            // This is reached when there is no cache, or after the old cache has been registered
            // and saved.
            setCurrentFile(fileName, false);
        }
    }


    /**
     * Indicates whether the specified file is currently queued for download.
     * @param fromURI Source URI of the file.
     * @return True if the file is currently queued for download.
     */
    final boolean isQueued(String fromURI)
    {
        return (queuedDownloads != null && fromURI != null && queuedDownloads.contains(fromURI));
    }

    /**
     * Queues the specified file for downloading unless it is already queued or already in the cache.
     * @param fromURI The URL of the file to download.
     * @return True if the item was queued, was already queued, or was already in the cache.
     */
    public final boolean enqueueDownload(String fromURI)
    {
        return downloadFile(fromURI, false, false, null);
    }

    /**
     * Cancels the download of the specified file if it is queued or downloading.
     * @param fromURI URI of the file to cancel.
     */
    public final void cancelDownload(String fromURI)
    {
        if (cache != null && fromURI != null && fromURI.length() > 0)
        {
            CacheItem.CacheState state = this.cache.getState(fromURI);
            // Items in any other state are ignored, so cancelling a finished item has no effect.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
            {
                Intent i = new Intent("net.mivorio.dev710560.app826776.FileDownloader.action.CANCEL", null,
                        this.getApplicationContext(), FileDownloader.class);
                i.putExtra("net.mivorio.dev710560.app826776.extra.FROM_URI", fromURI);
                i.putExtra("net.mivorio.dev710560.app826776.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("net.mivorio.dev710560.app826776.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(i);
            }
        }
    }

    /**
     * Deletes the cached file for the specified source, if possible. If the file no longer exists, only the
     * cache data is updated.
     * @param fromURI Source URL of the file to delete.
     * @return True if the item was in the cache and the cache is available.
     */
    public final boolean deleteFile(final String fromURI)
    {
        boolean result = false;
        if (cache != null && fromURI != null && fromURI.length() > 0 && CacheSettings.isCacheAvailable())
        {
            if (this.cache.isInCache(fromURI))
            {
                final String path = this.cache.getFilePath(fromURI);
                if (path != null && path.length() > 0)
                {
                    File f = new File(path);
                    // A missing file only clears the cache data. No DELETED broadcast is sent.
                    if (!f.exists())
                    {
                        // Update cache data...we don't really care why the file isn't there.
                        this.cache.setInCache(fromURI, false);
                        this.cache.setState(fromURI, CacheItem.CacheState.READY);
                    }
                    else
                    {
                        // Launch the file deleter.
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
                        {
                            @Override
                            public void onDeleted(boolean succeeded)
                            {
                                if (succeeded)
                                {
                                    // Clear the in-cache flag and set the item state to "ready".
                                    cache.setInCache(fromURI, false);
                                    cache.setState(fromURI, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromURI, path);
                                }
                                else
                                {
                                    broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });

                        deleter.execute(path);
                    }
                }
                // This is true for any item in the cache, even when its path is blank and nothing
                // is deleted.
                result = true;
            }
            //else - fromURI was not in cache - result is false.
        }
        return result;
    }

    public final CacheItem getItem(String fromURI)
    {
        if (this.cache != null)
        {
            return cache.getItem(fromURI);
        }
        else
        {
            // Callers get an empty item rather than null when there is no cache.
            return CacheItem.empty();
        }
    }

    public final boolean isTracked(String fromURI)
    {
        if (this.cache != null)
        {
            return cache.isTracked(fromURI);
        }
        return false;
    }

    public final boolean isInCache(String fromURI)
    {
        if (this.cache != null)
        {
            return cache.isInCache(fromURI);
        }
        return false;
    }

    /**
     * Returns the path of the specified file in the cache.
     * @param fromURI The URI for which to retrieve the path in the cache.
     * @return Path to the file, or a blank string if there is no cache.
     */
    public final String getFilePath(String fromURI)
    {
        if (this.cache != null)
        {
            return cache.getFilePath(fromURI);
        }
        else
        {
            return "";
        }
    }

    /**
     * Broadcasts a message indicating that the cache was set to a newly loaded file name.
     * @param fileName The name of the file used for the cache.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev710560.app826776.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev710560.app826776.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Broadcasts that loading or saving the named cache file was cancelled.
     * @param fileName The name of the cache file.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev710560.app826776.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev710560.app826776.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        this.broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only on Android O and later. Creating a channel with an id that already
        // exists does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // VISIBILITY_SECRET keeps these notifications off the lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer already creates a map, so this replaces only null or the shared
        // EMPTY instance. Listeners are never attached to EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.stateListener = this.stateListener;

        // Subscribe to broadcasts from FileDownloader that we track.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826776.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev710560.app826776.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.mivorio.dev710560.app826776.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.mivorio.dev710560.app826776.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev710560.app826776.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826776.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.mivorio.dev710560.app826776.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev710560.app826776.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcaster.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826776.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.mivorio.dev710560.app826776.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.mivorio.dev710560.app826776.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev710560.app826776.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev710560.app826776.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.mivorio.dev710560.app826776.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev710560.app826776.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered before the final saveIfChanged below. The SAVED, CANCELLED or
        // ERROR result of that last save therefore reaches no receiver of this instance.
        if (downloaderReceiver != null)
        {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here keeps the same-name check in startSaving from dropping the
            // final save started by saveIfChanged.
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null)
        {
            // The map can stay reachable through the static registry, so its listeners are
            // detached to stop it calling into the destroyed service.
            cache.stateListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("net.mivorio.dev710560.app826776.AudioCache.action.START"))
        {
            // Nothing to do; starting the service is enough.
        }
        else if (action.equals("net.mivorio.dev710560.app826776.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.FILENAME");
            // A blank name falls back to currentFile. If both are blank, startSaving ignores the
            // request.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
            {
                // Save the current cache.
                fileName = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("net.mivorio.dev710560.app826776.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true.
            if (!onlyIfChanged || hasUnsavedChanges())
            {
                saveFile(fileName);
            }
        }
        else if (action.equals("net.mivorio.dev710560.app826776.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
            {
                if (currentFile != null && currentFile.length() > 0)
                {
                    // Load the current cache.
                    fileName = currentFile;
                }
            }
            // A blank name with no current file makes loadFile do nothing.
            loadFile(fileName);
        }
        else if (action.equals("net.mivorio.dev710560.app826776.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do for this action.
        }
        else if (action.equals("net.mivorio.dev710560.app826776.AudioCache.action.DOWNLOAD"))
        {
            String fromURI = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.mivorio.dev710560.app826776.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev710560.app826776.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev710560.app826776.extra.AUTOPLAY_INTENT");
            downloadFile(fromURI, overwrite, autoPlay, autoplayIntent);
        }
        else if (action.equals("net.mivorio.dev710560.app826776.AudioCache.action.DELETE"))
        {
            String fromURI = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.FROM_URI");
            deleteFile(fromURI);
        }
        // Do not restart the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }


    /**
     * Receiver for AudioCacheLoader broadcasts. Handles retrieval of previously saved information for cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean mergeAndDelete;
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app826776.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev710560.app826776.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        boolean success = false;
                        if (fileName != null && fileName.length() > 0)
                        {
                            // A merge-and-delete of the current file itself is skipped. success
                            // stays false, so nothing is broadcast.
                            if (!fileName.equals(currentFile))
                            {
                                // Merge the loaded cache with the current cache, delete the consumed file and
                                // broadcast LOADED.
                                AudioCacheMap mapToUpdate = getCache(fileName);
                                if (mapToUpdate != null)
                                {
                                    // Set listeners for new cache to trigger notifications.
                                    if (mapToUpdate != null)
                                    {
                                        mapToUpdate.deleteListener = deleteListener;
                                        mapToUpdate.stateListener = stateListener;
                                        // Merge the existing data into the loaded cache.
                                        if (mapToUpdate != cache && cache != null)
                                        {
                                            mapToUpdate.merge(cache);
                                        }
                                        cache = mapToUpdate;
                                        // The merged map replaces the old current map under
                                        // currentFile in the static registry. The entry under the
                                        // consumed name is removed further down.
                                        registerCache(currentFile, cache);
                                    }
                                    success = true;

                                    // Delete the file we just consumed.
                                    File fileToDelete = getFileStreamPath(fileName);
                                    String path = fileToDelete.getAbsolutePath();
                                    if (fileToDelete.exists())
                                    {
                                        // Launch the file deleter.
                                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
                                        {
                                            @Override
                                            public void onDeleted(boolean succeeded)
                                            {
                                                // Nothing to do once the consumed file is deleted.
                                            }
                                        });

                                        deleter.execute(path);
                                    }
                                    // The consumed name is marked missing even if the file could
                                    // not be deleted. Later loadCache calls for it are skipped, so
                                    // its data is never merged twice.
                                    markNotFound(AudioCacheService.this, fileName);
                                    // Unregister the consumed cache.
                                    if (fileName != null && fileName.length() > 0)
                                    {
                                        if (caches != null)
                                        {
                                            caches.remove(fileName);
                                        }
                                    }
                                }
                            }
                        }
                        if (success)
                        {
                            // Merged data counts as an unsaved change, so the next saveIfChanged
                            // writes it under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            // Broadcast that the file was loaded.
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFile))
                    {
                        // The current cache file finished loading.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(pendingFile))
                        {
                            // Clear the pending load for this file.
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // loadingFile is cleared only after setCurrentFile returns. While it still
                        // equals fileName, any loadFile call made inside setCurrentFile for this
                        // same name is skipped, so the load that just finished is not started
                        // again.
                        loadingFile = "";
                    }
                }
            }
            else if ("net.mivorio.dev710560.app826776.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Only report cancellation of the file being loaded.
                String fileName = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile))
                {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            else if ("net.mivorio.dev710560.app826776.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev710560.app826776.extra.MERGE_AND_DELETE", false);
                // A merge-and-delete file that is missing is recorded without any broadcast.
                if (mergeAndDelete)
                {
                    // Record the cache name so we don't try to merge it again.
                    markNotFound(AudioCacheService.this, fileName);
                }
                else
                {
                    // Broadcast an error only for the file we were trying to load.
                    if (fileName != null && fileName.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("net.mivorio.dev710560.app826776.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // We only broadcast error when we weren't doing a merge and delete.
                String fileName = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev710560.app826776.extra.MERGE_AND_DELETE", false);
                // Errors from a merge-and-delete are not reported to clients.
                if (!mergeAndDelete)
                {
                    if (fileName != null && fileName.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receiver for AudioCacheSaver broadcasts.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public AudioCacheSaverReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app826776.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.FILENAME");
                if (fileName != null)
                {
                    // Results for any name other than savingFile are ignored, and lastSaveTime is
                    // left unchanged.
                    if (fileName.equals(savingFile))
                    {
                        // The save counts from when it began, so changes made while it ran stay
                        // unsaved.
                        lastSaveTime = saveStartTime;
                        Intent savedIntent = new Intent();
                        savedIntent.setAction("net.mivorio.dev710560.app826776.AudioCache.broadcast.SAVED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        savedIntent.putExtra("net.mivorio.dev710560.app826776.extra.FILENAME", fileName);
                        broadcaster.sendBroadcast(savedIntent);
                        // savingFile is cleared before the pending load starts.
                        savingFile = "";

                        // If there's a pending file to load, start loading it now that saving is finished.
                        if (pendingFile != null && pendingFile.length() > 0)
                        {
                            loadFile(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            }
            else if ("net.mivorio.dev710560.app826776.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.FILENAME");
                if (fileName != null)
                {
                    if (fileName.equals(savingFile))
                    {
                        // The cancellation is broadcast before any pending load begins.
                        broadcastCancelled(fileName);
                        savingFile = "";

                        // Cancelled message should be sent before we start a new load.
                        if (pendingFile != null && pendingFile.length() > 0)
                        {
                            loadFile(pendingFile);
                            pendingFile = "";
                        }
                    }
                    // else - not for the file being saved.
                }
            }
            else if ("net.mivorio.dev710560.app826776.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.FILENAME");
                if (fileName != null)
                {
                    if (fileName.equals(savingFile))
                    {
                        broadcastError();
                        savingFile = "";

                        // Error message should be sent before we start a new load.
                        if (pendingFile != null && pendingFile.length() > 0)
                        {
                            loadFile(pendingFile);
                            pendingFile = "";
                        }
                    }
                    // else - not for the file being saved.
                }
            }
        }
    }

    /**
     * Receiver for AudioCacheUpdater broadcasts.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String item;
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app826776.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // The updater identifies the item by KEY rather than FROM_URI.
                String fromURI = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.KEY");
                if (fromURI != null && fromURI.length() > 0)
                {
                    String resultPath = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("net.mivorio.dev710560.app826776.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev710560.app826776.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                // PendingIntent.send throws CanceledException when the intent can
                                // no longer be sent. Playback is then skipped.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }
                    // activeDownloads is decremented only for items still in the queued set. Items
                    // not in the set still get a DOWNLOADED broadcast but leave the counter alone.
                    if (isQueued(fromURI))
                    {
                        if (queuedDownloads != null)
                        {
                            queuedDownloads.remove(fromURI);
                            if (queuedDownloads.isEmpty())
                            {
                                // The set is dropped when it becomes empty. isQueued treats null
                                // as empty, and addQueuedDownload recreates the set on demand.
                                queuedDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromURI, resultPath);
                        // The count is clamped at 0 so that extra completions cannot drive it
                        // negative. stopForeground(true) also removes the download notification.
                        if (--activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            // Save pending changes and leave the foreground.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(fromURI, resultPath);
                    }
                }
            }
            else if ("net.mivorio.dev710560.app826776.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                item = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.KEY");
                if (item != null && item.length() > 0 && isQueued(item))
                {
                    if (queuedDownloads != null)
                    {
                        // Remove the item from the queued set.
                        queuedDownloads.remove(item);
                        if (queuedDownloads.isEmpty())
                        {
                            queuedDownloads = null;
                        }
                    }
                    if (--activeDownloads <= 0)
                    {
                        // Keep the count from going negative.
                        activeDownloads = 0;
                        // Save pending changes and leave the foreground.
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("net.mivorio.dev710560.app826776.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                item = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.KEY");
                if (item != null && item.length() > 0 && isQueued(item))
                {
                    if (queuedDownloads != null)
                    {
                        // Remove the item from the queued set.
                        queuedDownloads.remove(item);
                        if (queuedDownloads.isEmpty())
                        {
                            queuedDownloads = null;
                        }
                    }
                    if (--activeDownloads <= 0)
                    {
                        // Keep the count from going negative.
                        activeDownloads = 0;
                        // Save pending changes and leave the foreground.
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receiver for FileDownloader broadcasts. Tracks the download state of cache items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean forCurrentFile = false;
            // Downloads started for another cache file are still tracked if the current cache knows the item.
            String fileName = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.AUDIO_CACHE_FILENAME");
            // A null or differing AUDIO_CACHE_FILENAME makes forCurrentFile false. Such items are
            // then handled here only if the current map tracks them.
            if (fileName != null && fileName.equals(currentFile))
            {
                forCurrentFile = true;
            }
            if ("net.mivorio.dev710560.app826776.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromURI = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.FROM_URI");
                // Only handle items of the current cache file or tracked items.
                if (fromURI != null && fromURI.length() > 0)
                {
                    if (forCurrentFile || cache.isTracked(fromURI))
                    {
                        String toPath = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.TO_PATH");
                        cache.setState(fromURI, CacheItem.CacheState.DOWNLOADING);
                        // This also enters items whose download was started elsewhere into the
                        // queued set.
                        addQueuedDownload(fromURI);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("net.mivorio.dev710560.app826776.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("net.mivorio.dev710560.app826776.extra.FROM_URI", fromURI);
                        downloadingIntent.putExtra("net.mivorio.dev710560.app826776.extra.TO_PATH", toPath);
                        broadcaster.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("net.mivorio.dev710560.app826776.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromURI = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0)
                {
                    // Only handle items of the current cache file or tracked items.
                    if (forCurrentFile || cache.isTracked(fromURI))
                    {
                        String toPath = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.TO_PATH");

                        // The in-cache flag is set before the state change, so listeners fired by
                        // setState already see the item as in cache.
                        cache.setInCache(fromURI, true);
                        cache.setState(fromURI, CacheItem.CacheState.DOWNLOADED);

                        // Only finish the download count for the current file or queued items.
                        boolean countedDownload = forCurrentFile || isQueued(fromURI);

                        boolean autoplay = intent.getBooleanExtra("net.mivorio.dev710560.app826776.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev710560.app826776.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        if (queuedDownloads != null)
                        {
                            // Remove the item from the queued set.
                            queuedDownloads.remove(fromURI);
                            if (queuedDownloads.isEmpty())
                            {
                                queuedDownloads = null;
                            }
                        }

                        // DOWNLOADED is broadcast for every handled item.
                        broadcastDownloaded(fromURI, toPath);
                        if (countedDownload)
                        {
                            if (--activeDownloads <= 0)
                            {
                                // Keep the count from going negative.
                                activeDownloads = 0;
                                // Save pending changes and leave the foreground.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads tagged with another cache file are forwarded to the updater
                    // whether or not the current map tracks the item.
                    if (!forCurrentFile)
                    {
                        // Let AudioCacheUpdater record the download in the cache file it belongs to.
                        String toPath = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && fromURI != null && !fromURI.isEmpty() &&
                                toPath != null && !toPath.isEmpty())
                        {
                            Intent i = new Intent("net.mivorio.dev710560.app826776.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // Pass on all the intent info.
                            if (intent != null)
                            {
                                // All downloader extras are copied, including AUTOPLAY and
                                // AUTOPLAY_INTENT, which AudioCacheUpdaterReceiver reads back
                                // (the intent is dropped below if it was already sent).
                                // KEY, PATH and AUDIO_CACHE_FILENAME are set after the copy, so
                                // they replace any copied values with the same names.
                                i.putExtras(intent.getExtras());
                            }
                            // The autoplay intent was already sent above for an item the current map tracks.
                            if (cache.isTracked(fromURI))
                            {
                                i.removeExtra("net.mivorio.dev710560.app826776.extra.AUTOPLAY_INTENT");
                            }
                            // Set extras required to do the job.
                            i.putExtra("net.mivorio.dev710560.app826776.extra.AUDIO_CACHE_FILENAME", fileName);
                            i.putExtra("net.mivorio.dev710560.app826776.extra.KEY", fromURI);
                            i.putExtra("net.mivorio.dev710560.app826776.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            else if ("net.mivorio.dev710560.app826776.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromURI = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0)
                {
                    if (forCurrentFile || cache.isTracked(fromURI))
                    {
                        long progressBytes = intent.getLongExtra("net.mivorio.dev710560.app826776.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("net.mivorio.dev710560.app826776.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.TO_PATH");
                        // Show only the file name of the path.
                        if (toPath == null)
                        {
                            toPath = "";
                        }
                        else
                        {
                            // The file name is taken after the last '/', falling back to '\' if
                            // there is none. "/a/b/song.mp3" becomes "song.mp3", and a path with
                            // neither separator is kept whole.
                            int ix = toPath.lastIndexOf('/');
                            if (ix < 0)
                            {
                                ix = toPath.lastIndexOf('\\');
                            }
                            if (ix >= 0)
                            {
                                toPath = toPath.substring(ix + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(toPath)
                                .setProgress((int) totalBytes, (int) progressBytes, totalBytes <= 0)
                                .build();

                        // Uses the same id as startForeground, so this updates the foreground
                        // notification rather than adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("net.mivorio.dev710560.app826776.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromURI = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0)
                {
                    if (forCurrentFile || cache.isTracked(fromURI))
                    {
                        cache.setState(fromURI, CacheItem.CacheState.CANCELLED);

                        // Only finish the download count for the current file or queued items.
                        if (forCurrentFile || isQueued(fromURI))
                        {
                            if (queuedDownloads != null)
                            {
                                // Remove the item from the queued set.
                                queuedDownloads.remove(fromURI);
                                if (queuedDownloads.isEmpty())
                                {
                                    queuedDownloads = null;
                                }
                            }
                            if (--activeDownloads <= 0)
                            {
                                // Keep the count from going negative.
                                activeDownloads = 0;
                                // Save pending changes and leave the foreground.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev710560.app826776.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromURI = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0)
                {
                    if (forCurrentFile || cache.isTracked(fromURI))
                    {
                        // Mark the item as failed.
                        cache.setState(fromURI, CacheItem.CacheState.ERROR);
                        // A missing or empty message falls back to the general error with a blank
                        // FILE extra.
                        String errorMessage = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            broadcastErrorMessage(fromURI, errorMessage);
                        }
                        else
                        {
                            broadcastError();
                        }
                        // Only finish the download count for the current file or queued items.
                        if (forCurrentFile || isQueued(fromURI))
                        {
                            if (queuedDownloads != null)
                            {
                                // Remove the item from the queued set.
                                queuedDownloads.remove(fromURI);
                                if (queuedDownloads.isEmpty())
                                {
                                    queuedDownloads = null;
                                }
                            }
                            if (--activeDownloads <= 0)
                            {
                                // Keep the count from going negative.
                                activeDownloads = 0;
                                // Save pending changes and leave the foreground.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
