package com.dalnetor.ebony;

/**
 * One entry of an AudioCacheMap: where the downloaded file of a key is, how far its download
 * got, and whether it is complete.
 */
public class CacheItem {

    /**
     * A new item starts in READY.
     */
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Empty, never null, for a new item.
     */
    public String path = "";
    public CacheState state = CacheState.READY;
    public int progress;
    public int size;
    public boolean downloaded;

    /**
     * An item with no file, in the READY state.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
