package com.dalnetor.ebony;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheApi {

    /**
     * Told of every change of an item's state.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void setCurrentFile(String fileName);

    void setItemProgress(String fromUri, int progress);

    void setItemSizeAndState(String fromUri, int sizeKB, CacheItem.CacheState state);

    void setItemState(String fromUri, CacheItem.CacheState state);

    void setItemDownloaded(String fromUri, boolean isDownloaded);

    boolean downloadFile(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteDownload(String fileName);

    void mergeAndDeleteFile(String fileName);

    CacheItem getItem(String fromUri);

    boolean isDownloaded(String fromUri);

    boolean hasFile(String fromUri);

    String getFilePath(String fromUri);

    String getTempPath(String fromUri);

    String getCacheDirectory();
}
