package net.mivorio.dev710560.app826776;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache index: a {@link CacheItem} per source URI, and the folder that holds the cached
 * files. It is stored in the app's private files by AudioCacheSaver and read back by AudioCacheLoader.
 */
public class AudioCacheMap implements Serializable
{
    private static final long serialVersionUID = 1L;

    public interface DeleteListener
    {
        void onDeleted(String fromURI, String toPath, boolean succeeded);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    transient DeleteListener deleteListener;
    transient AudioCacheEvents.Listener stateListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    private final String directory = CacheSettings.getCacheDirectory();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a map stored by {@link #write}.
     * @param name Name of the file in the app's private files.
     */
    static AudioCacheMap read(Context context, String name) throws IOException, ClassNotFoundException
    {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(name)))
        {
            return (AudioCacheMap) in.readObject();
        }
    }

    void write(Context context, String name) throws IOException
    {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE)))
        {
            out.writeObject(this);
        }
    }

    /**
     * Name of the cached file for a source URI: the same URI always gets the same name.
     */
    public static String generateFileName(String fromURI)
    {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromURI);
        return UUID.nameUUIDFromBytes(fromURI.getBytes()) + (extension.isEmpty() ? "" : "." + extension);
    }

    /**
     * Adds the other map's items; where both hold a URI, the other map's item is kept.
     */
    public void merge(AudioCacheMap other)
    {
        items.putAll(other.items);
    }

    private CacheItem find(String fromURI)
    {
        return fromURI == null ? null : items.get(fromURI);
    }

    private CacheItem obtain(String fromURI)
    {
        CacheItem item = items.get(fromURI);
        if (item == null)
        {
            item = new CacheItem();
            items.put(fromURI, item);
        }
        return item;
    }

    public boolean isTracked(String fromURI)
    {
        return find(fromURI) != null;
    }

    public CacheItem getItem(String fromURI)
    {
        CacheItem item = find(fromURI);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String fromURI)
    {
        return getItem(fromURI).state;
    }

    public void setState(String fromURI, CacheItem.CacheState state)
    {
        obtain(fromURI).state = state;
        if (stateListener != null)
        {
            stateListener.onStateChanged(fromURI, state);
        }
    }

    public boolean isInCache(String fromURI)
    {
        return getItem(fromURI).downloaded;
    }

    public void setInCache(String fromURI, boolean inCache)
    {
        obtain(fromURI).downloaded = inCache;
    }

    public void setPosition(String fromURI, int position)
    {
        obtain(fromURI).position = position;
    }

    public void setFileName(String fromURI, String fileName)
    {
        obtain(fromURI).fileName = fileName;
    }

    public String getDirectory()
    {
        return directory;
    }

    /**
     * Path of a cached file.
     * @param key A tracked source URI, or the name of a file in the cache folder.
     * @return The path, or a blank string for a tracked item that has no file name.
     */
    public String getFilePath(String key)
    {
        CacheItem item = find(key);
        String name = item != null ? item.fileName : key;
        return name == null || name.isEmpty() ? "" : new File(directory, name).getPath();
    }
}
