package com.dalnetor.ebony;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map, registers it under
 * that name and reports LOADED, FILE_NOT_FOUND or ERROR, passing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    public AudioCacheLoader() {
        // Notification id 0 means this worker is never put in the foreground.
        super("AudioCacheLoader", 0);
    }

    @Override
    String handle(Intent request) {
        String fileName = request.getStringExtra("com.dalnetor.ebony.extra.FILENAME");
        try {
            // No delete listener here, so files of items dropped past capacity during the load are
            // deleted with no report.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cache.load(this, fileName);
            // Registered only after the whole file was read, so a failed read registers nothing.
            AudioCacheService.registerCache(fileName, cache);
            return "LOADED";
        }
        catch (FileNotFoundException e) {
            // The caller can tell "no file yet" apart from a broken file.
            return "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            return "ERROR";
        }
    }
}
