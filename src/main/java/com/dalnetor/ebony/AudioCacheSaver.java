package com.dalnetor.ebony;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder and
 * reports SAVED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    public AudioCacheSaver() {
        // Notification id 2: on Android O and later this worker goes to the foreground when
        // started.
        super("AudioCacheSaver", 2);
    }

    @Override
    String handle(Intent request) {
        String fileName = request.getStringExtra("com.dalnetor.ebony.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // With no registered map nothing is written and ERROR is reported.
        if (cache != null) {
            try {
                cache.save(this, fileName);
                return "SAVED";
            }
            catch (IOException e) {
            }
        }
        // Both a missing map and a failed write end here.
        return "ERROR";
    }
}
