package net.mivorio.dev710560.app826776;

import java.io.Serializable;

/**
 * What the audio cache records for one source URI.
 */
public class CacheItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum CacheState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    // True while the item's file is in the cache.
    public boolean downloaded;
    // Name of the item's file in the cache folder.
    public String fileName;
    // Playback position in milliseconds.
    public int position;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
