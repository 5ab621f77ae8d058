package com.dalnetor.ebony;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A helper service of the audio cache: handles its requests in turn on a worker thread and
 * broadcasts each result with the request's extras; requests still waiting when the service is
 * stopped are reported CANCELLED.
 */
abstract class AudioCacheWorker extends IntentService {

    private final String broadcastPrefix;
    /** The foreground notification's id, or 0 for a service not started as a foreground one. */
    private final int notificationId;
    /**
     * Each request is held here from its start until it is handled or reported CANCELLED.
     */
    private final Queue<Intent> waiting = new ConcurrentLinkedQueue<>();

    AudioCacheWorker(String name, int notificationId) {
        super(name);
        // For example, "AudioCacheLoader" broadcasts
        // "com.dalnetor.ebony.AudioCacheLoader.broadcast.LOADED".
        this.broadcastPrefix = "com.dalnetor.ebony." + name + ".broadcast.";
        this.notificationId = notificationId;
    }

    /**
     * Carries out the request and gives the name of the result's broadcast.
     */
    abstract String handle(Intent request);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once.
        if ((notificationId != 0) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
            startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build());
        }
        // Queued before super passes the intent to the worker thread, so onHandleIntent always
        // finds it.
        waiting.add(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A request being handled was already taken off the queue, so no request is reported
        // twice.
        super.onDestroy();
        for (Intent intent; (intent = waiting.poll()) != null; ) {
            broadcast("CANCELLED", intent);
        }
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        // A request already reported CANCELLED is not carried out.
        if (waiting.remove(intent)) {
            broadcast(handle(intent), intent);
        }
    }

    private void broadcast(String name, Intent request) {
        Intent intent = new Intent(broadcastPrefix + name);
        // Receivers whose filter lists CATEGORY_DEFAULT match only if the intent carries it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, such as FILENAME or KEY, let receivers tell which request this
        // answers.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
