package com.dalnetor.ebony;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map, registers it under
 * that name and reports LOADED, FILE_NOT_FOUND or ERROR, passing MERGE_AND_DELETE back; requests
 * still waiting when the service is stopped are reported CANCELLED.
 */
public class AudioCacheLoader extends IntentService {

    private final Queue<Intent> waiting = new ConcurrentLinkedQueue<>();

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        waiting.add(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (Intent intent; (intent = waiting.poll()) != null; ) {
            broadcast("CANCELLED", intent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!waiting.remove(intent)) {
            return;
        }
        String fileName = intent.getStringExtra("com.dalnetor.ebony.extra.FILENAME");
        String result;
        try {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cache.load(this, fileName);
            AudioCacheService.registerCache(fileName, cache);
            result = "LOADED";
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            result = "ERROR";
        }
        broadcast(result, intent);
    }

    private void broadcast(String name, Intent request) {
        Intent intent = new Intent("com.dalnetor.ebony.AudioCacheLoader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnetor.ebony.extra.FILENAME",
                request.getStringExtra("com.dalnetor.ebony.extra.FILENAME"));
        intent.putExtra("com.dalnetor.ebony.extra.MERGE_AND_DELETE",
                request.getBooleanExtra("com.dalnetor.ebony.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
