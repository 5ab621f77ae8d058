package com.dalnetor.ebony;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map if there is one, else the file itself) and saves the file, reporting SAVED or
 * ERROR with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    public AudioCacheUpdater() {
        // Notification id 3: on Android O and later it goes to the foreground when started.
        super("AudioCacheUpdater", 3);
    }

    @Override
    String handle(Intent intent) {
        String fileName = intent.getStringExtra("com.dalnetor.ebony.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dalnetor.ebony.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                // A map read just for this request; it is saved but never registered.
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    cache.load(this, fileName);
                }
                catch (FileNotFoundException e) {
                    // The file is written afresh with this item
                }
            }
            // setPath goes through item(), so a new key may evict the oldest item and delete its
            // file.
            cache.setPath(key, intent.getStringExtra("com.dalnetor.ebony.extra.PATH"));
            cache.setDownloaded(key, true);
            // Downloaded is set before the state, so a status listener of a registered map sees
            // the item as downloaded.
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            // A registered map is saved whole, along with any other changes it holds.
            cache.save(this, fileName);
            result = "SAVED";
        }
        catch (IOException e) {
        }
        return result;
    }
}
