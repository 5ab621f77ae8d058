package com.dalnetor.ebony;

/**
 * The audio cache as its clients know it.
 */
public interface AudioCacheApi {

    /**
     * Told of every change of an item's state.
     */
    interface StatusListener {
        /**
         * AudioCacheMap calls this only when the new state differs from the old one, and while it
         * holds the map's lock.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
