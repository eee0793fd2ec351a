package net.mivorio.dev710560.app826776;

/**
 * Changes that clients make to the items of the audio cache.
 */
public interface AudioCacheEvents
{
    /**
     * Told of every change of an item's state.
     */
    interface Listener
    {
        void onStateChanged(String fromURI, CacheItem.CacheState state);
    }

    /** Sets the item's playback position. */
    void setPosition(String fromURI, int position);

    void setItemState(String fromURI, CacheItem.CacheState state);

    /** Sets whether the item's file is in the cache. */
    void setInCache(String fromURI, boolean inCache);
}
