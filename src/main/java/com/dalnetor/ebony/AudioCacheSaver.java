package com.dalnetor.ebony;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder and
 * reports SAVED or ERROR; requests still waiting when the service is stopped are reported
 * CANCELLED.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    private final Queue<Intent> waiting = new ConcurrentLinkedQueue<>();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        if (!waiting.remove(intent)) {
            return;
        }
        String fileName = intent.getStringExtra("com.dalnetor.ebony.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, fileName);
                result = "SAVED";
            }
            catch (IOException e) {
            }
        }
        broadcast(result, intent);
    }

    private void broadcast(String name, Intent request) {
        Intent intent = new Intent("com.dalnetor.ebony.AudioCacheSaver.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnetor.ebony.extra.FILENAME",
                request.getStringExtra("com.dalnetor.ebony.extra.FILENAME"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
