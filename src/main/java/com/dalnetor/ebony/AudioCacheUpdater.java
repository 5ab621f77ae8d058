package com.dalnetor.ebony;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map if there is one, else the file itself) and saves the file, reporting SAVED or
 * ERROR with the request's extras; requests still waiting when the service is stopped are
 * reported CANCELLED.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    private final Queue<Intent> waiting = new ConcurrentLinkedQueue<>();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once.
        if (Build.VERSION.SDK_INT >= 26) {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build());
        }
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
        if (!waiting.remove(intent) ||
                !"com.dalnetor.ebony.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.dalnetor.ebony.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dalnetor.ebony.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    cache.load(this, fileName);
                }
                catch (FileNotFoundException e) {
                    // The file is written afresh with this item
                }
            }
            cache.setPath(key, intent.getStringExtra("com.dalnetor.ebony.extra.PATH"));
            cache.setDownloaded(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(this, fileName);
            result = "SAVED";
        }
        catch (IOException e) {
        }
        broadcast(result, intent);
    }

    private void broadcast(String name, Intent request) {
        Intent intent = new Intent("com.dalnetor.ebony.AudioCacheUpdater.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
