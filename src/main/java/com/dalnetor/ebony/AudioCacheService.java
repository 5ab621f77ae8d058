/*
 * Keeps one audio cache map current, starts downloads into it, and persists it through separate
 * loader, saver and updater services. Those services, and the file downloader, report back through
 * local broadcasts. Four inner receivers turn those broadcasts into cache state changes and into
 * this service's own AudioCache broadcasts for clients. A static registry maps cache file names to
 * maps, and a save registers its map there before the saver is started. A count of active
 * downloads keeps the service in the foreground while downloads run. Comparing change and save
 * timestamps decides when the map is written back.
 */
package com.dalnetor.ebony;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the AudioCacheApi methods directly, while started clients send action intents
 * that onStartCommand dispatches. In both cases every cache operation works on currentCache and is
 * tagged with currentFileName.
 */
public class AudioCacheService extends Service
        implements AudioCacheApi {
    /**
     * Each bind hands back a new ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel id must match the one
        // getNotificationBuilder uses. The channel is low importance and hidden on the lock
        // screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has usually built a map already. This replaces a missing map, or
        // the process-wide shared one, with a private map of the default capacity.
        if ((currentCache == null) || (currentCache == AudioCacheMap.sharedInstance)) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // The delete listener came in through the constructor. The status listener is attached
        // separately so that state changes in the map bump lastChangeTime and are rebroadcast.
        currentCache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            // Every downloader outcome goes to one receiver. CATEGORY_DEFAULT is added so that
            // broadcasts carrying that category, as every broadcast built in this class does,
            // still match the filter.
            IntentFilter intentFilter =
                    new IntentFilter("com.dalnetor.ebony.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalnetor.ebony.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dalnetor.ebony.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dalnetor.ebony.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalnetor.ebony.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.dalnetor.ebony.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dalnetor.ebony.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dalnetor.ebony.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // An empty savingFileName means no save is in flight. saveCacheFile sets the name,
                // and any terminal saver broadcast for that name clears it.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.dalnetor.ebony.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dalnetor.ebony.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dalnetor.ebony.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalnetor.ebony.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Same convention for loads: loadFile sets the name, and a matching loader
                // broadcast clears it.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.dalnetor.ebony.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dalnetor.ebony.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dalnetor.ebony.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save is started, so the saver's SAVED broadcast
        // for that save is never handled by this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This writes only when the map is dirty and only under currentFileName. With an empty
        // name, saveCacheFile does nothing.
        saveIfChanged();
        // The map may outlive this service in the static registry. Detaching the listeners stops
        // it from calling back into a destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing beyond starting the service. Every other action reads its
        // extras and calls the matching public method.
        String action = intent.getAction();
        if (action.equals("com.dalnetor.ebony.AudioCache.action.START")) {
        }
        else if (action.equals("com.dalnetor.ebony.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.dalnetor.ebony.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file name. If both are empty,
            // saveCacheFile ignores the request.
            if ((fileName == null) || (fileName.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    fileName = currentFileName;
                }
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE writes even when nothing
            // changed since the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.dalnetor.ebony.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.dalnetor.ebony.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.dalnetor.ebony.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    fileName = currentFileName;
                }
            }
            // loadFile drops empty names and also drops a name that is already being loaded.
            loadFile(fileName);
        }
        else if (action.equals("com.dalnetor.ebony.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.dalnetor.ebony.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.dalnetor.ebony.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dalnetor.ebony.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dalnetor.ebony.extra.AUTOPLAY", false);
            // The optional PendingIntent is forwarded to the downloader. It is sent back and fired
            // when the download completes with AUTOPLAY set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalnetor.ebony.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.dalnetor.ebony.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.dalnetor.ebony.extra.FROM_URI");
            deleteDownload(fromUri);
        }
        // The system does not recreate the service after killing it. Work resumes only when a new
        // start or bind arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Handles downloader broadcasts for URIs that belong to the current cache. The download's
     * outcome updates the item state, the pending set and the foreground download count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName =
                    intent.getStringExtra("com.dalnetor.ebony.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started while the same cache file was current, since
            // download() tags each request with currentFileName. Otherwise the URI is still
            // handled when the current map already reports it as downloaded.
            boolean fromCurrentCache = (audioCacheFileName != null) &&
                    audioCacheFileName.equals(currentFileName);
            // This is a plain if, not part of the chain below, so a DOWNLOADING broadcast also
            // runs the DOWNLOADED test before falling through the rest.
            if ("com.dalnetor.ebony.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalnetor.ebony.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (fromCurrentCache || currentCache.isDownloaded(fromUri))) {
                    String toPath = intent.getStringExtra("com.dalnetor.ebony.extra.TO_PATH");
                    currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Recording the URI as pending here lets later terminal broadcasts decrement
                    // activeDownloadCount for it. The count itself only rises in
                    // startForegroundNotification.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.dalnetor.ebony.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalnetor.ebony.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromCurrentCache || currentCache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.dalnetor.ebony.extra.TO_PATH");
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay intent travels with the download request and comes back in
                        // this broadcast. A cancelled PendingIntent is ignored and does not stop
                        // the bookkeeping below.
                        boolean autoplay = intent.getBooleanExtra("com.dalnetor.ebony.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.dalnetor.ebony.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This must be read before the URI is removed from the pending set,
                        // because isPending would return false afterwards.
                        boolean pending = fromCurrentCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Each started download holds one slot. For example, two calls to
                        // download() leave the count at 2. The first DOWNLOADED takes it to 1 and
                        // keeps the notification. The second takes it to 0, saves if dirty and
                        // leaves the foreground, removing the notification.
                        if (pending) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the branch above already handled the URI because the
                    // current map reports it as downloaded.
                    if (!fromCurrentCache) {
                        // The download belongs to another cache file; let the updater record it there
                        String toPath = intent.getStringExtra("com.dalnetor.ebony.extra.TO_PATH");
                        if ((audioCacheFileName != null) && !audioCacheFileName.isEmpty() &&
                                (fromUri != null) && !fromUri.isEmpty() &&
                                (toPath != null) && !toPath.isEmpty()) {
                            // All original extras are copied first, including any autoplay ones.
                            // The cache name, key and path are then set explicitly under the names
                            // the updater reads. Started as a foreground service, the updater must
                            // call startForeground soon after starting on Android O and later.
                            Intent service = new Intent(
                                "com.dalnetor.ebony.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                service.putExtras(intent.getExtras());
                            }
                            service.putExtra("com.dalnetor.ebony.extra.AUDIO_CACHE_FILENAME",
                                audioCacheFileName);
                            service.putExtra("com.dalnetor.ebony.extra.KEY", fromUri);
                            service.putExtra("com.dalnetor.ebony.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, service);
                        }
                    }
                }
            }
            else if ("com.dalnetor.ebony.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalnetor.ebony.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (fromCurrentCache || currentCache.isDownloaded(fromUri))) {
                    long progress = intent.getLongExtra("com.dalnetor.ebony.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.dalnetor.ebony.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.dalnetor.ebony.extra.TO_PATH");
                    // Show only the last path segment
                    String fileName = "";
                    if (path != null) {
                        fileName = path;
                        int posn = fileName.lastIndexOf('/');
                        if (posn < 0) {
                            posn = fileName.lastIndexOf('\\');
                        }
                        if (posn >= 0) {
                            fileName = fileName.substring(posn + 1);
                        }
                    }
                    // The shared builder is reused, so only the text and progress change. Byte
                    // counts are cast to int, so sizes past Integer.MAX_VALUE wrap.
                    Notification n = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // This uses the same id as startForeground, so it updates the foreground
                    // notification instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }
            else if ("com.dalnetor.ebony.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalnetor.ebony.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (fromCurrentCache || currentCache.isDownloaded(fromUri))) {
                    currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    // Only a download holding a slot gives one back. A broadcast the current cache
                    // merely recognises, with no pending entry, changes the state and nothing
                    // else.
                    if (fromCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                else if (isPending(fromUri)) {
                    releaseOtherCacheDownload(fromUri);
                }
            }
            else if ("com.dalnetor.ebony.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalnetor.ebony.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (fromCurrentCache || (currentCache.isDownloaded(fromUri)))) {
                    currentCache.setState(fromUri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.dalnetor.ebony.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is forwarded as the error text. Otherwise
                    // broadcastError sends an empty FILE extra.
                    if ((message != null) && (message.length() > 0)) {
                        // The message is sent in the FILE extra
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.dalnetor.ebony.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.dalnetor.ebony.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    if (fromCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                else if (isPending(fromUri)) {
                    releaseOtherCacheDownload(fromUri);
                }
            }
        }
    }

    /**
     * Turns saver outcomes into client broadcasts, but only for the save tracked in
     * savingFileName. Every outcome for that save ends the tracking and starts a queued load, if
     * one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalnetor.ebony.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalnetor.ebony.extra.FILENAME");
                // Only the save this service started, tracked by savingFileName, is acted on;
                // broadcasts for other names are ignored. lastSaveTime is set only here, to the
                // time the save started, so hasUnsavedChanges stays true until the saver confirms
                // and for any change made while it ran.
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // A queued load waits for the save to finish. loadFile clears the queued name
                    // itself when it matches, and the next line clears it in every case.
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.dalnetor.ebony.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so hasUnsavedChanges stays true
                // and the next saveIfChanged tries again.
                String fileName = intent.getStringExtra("com.dalnetor.ebony.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.dalnetor.ebony.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dalnetor.ebony.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // Same as cancellation for the timestamps. Clients get only the generic error
                    // broadcast, with an empty FILE extra.
                    broadcastError();
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader broadcasts for two kinds of request. A MERGE_AND_DELETE load comes from
     * mergeAndDeleteFile. A plain load is tracked by loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalnetor.ebony.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalnetor.ebony.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dalnetor.ebony.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // Merging the current file into itself is skipped. A merged load is not
                        // tracked by loadingFileName, so that field is left alone here.
                        if ((fileName.length() > 0) && !fileName.equals(currentFileName)) {
                            // Takes the map registered under the loaded name. If none is
                            // registered, nothing is merged, nothing is deleted and no LOADED
                            // broadcast is sent.
                            AudioCacheMap cache = getCache(fileName);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusListener;
                                    if ((cache != currentCache) && (currentCache != null)) {
                                        // The loaded map's merge is called with the current map.
                                        // The loaded map then becomes current and is registered
                                        // under the current file's name, replacing the old map
                                        // there.
                                        cache.merge(currentCache);
                                    }
                                    currentCache = cache;
                                    registerCache(currentFileName, currentCache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged cache file lives.
                                File f = getFileStreamPath(fileName);
                                final String absolutePath = f.getAbsolutePath();
                                if (f.exists()) {
                                    AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // Nothing to do once the merged file is gone
                                        }
                                    });
                                    deleter.execute(absolutePath);
                                }
                                // The merged file is flagged in preferences so later
                                // mergeAndDeleteFile calls skip it, and its registry entry is
                                // dropped.
                                markNotFound(AudioCacheService.this, fileName);
                                unregisterCache(fileName);
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Bumping the change time makes hasUnsavedChanges true, so the merged
                            // map is written under the current name at the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName)) {
                        // Merges any changes made while loading into the loaded map. If no map is
                        // registered, setCurrentCache installs an empty one. Its loadFile call is
                        // then skipped, because loadingFileName still holds this name until the
                        // clear below.
                        setCurrentCache(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // This marks the map dirty after the merge, so the combined contents are
                        // saved later.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                    else if (fileName.equals(loadingFileName)) {
                        // The loader registered the map under its name, for setCurrentFile.
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.dalnetor.ebony.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalnetor.ebony.extra.FILENAME");
                // A cancel for any other name is ignored, so a newer load that replaced
                // loadingFileName keeps its tracking.
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.dalnetor.ebony.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.dalnetor.ebony.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalnetor.ebony.extra.MERGE_AND_DELETE", false);
                // A missing merge source is recorded as not found so it is never requested again.
                // Clients get no error for it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.dalnetor.ebony.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dalnetor.ebony.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalnetor.ebony.extra.MERGE_AND_DELETE", false);
                // Failures of merge loads are ignored. Plain load failures raise the generic error
                // only for the load still being tracked.
                if (!mergeAndDelete && (fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads that finished for a cache
     * file other than the current one. A pending key frees its download slot here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalnetor.ebony.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dalnetor.ebony.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.dalnetor.ebony.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.dalnetor.ebony.extra.AUTOPLAY", false);
                    // The autoplay extras come back from the updater in its broadcast. A cancelled
                    // PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalnetor.ebony.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A pending key gives back its slot before clients are told. A non-pending key
                    // is still announced as downloaded.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.dalnetor.ebony.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dalnetor.ebony.extra.KEY");
                // Cancelled or failed updates send nothing to clients. They only free the slot, so
                // the foreground notification can end.
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.dalnetor.ebony.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dalnetor.ebony.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate. Every broadcast helper uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and shared by the start-of-download and progress
     * notifications.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Rises by one per started download and falls by one per terminal outcome of a pending URI.
     * Each decrement site clamps it at zero and then saves and leaves the foreground.
     */
    private int activeDownloadCount;
    /**
     * Name under which currentCache is saved and tagged on downloads. When it is empty, saves are
     * skipped and setCurrentFile merges into the named map.
     */
    private String currentFileName = "";
    /**
     * Name of a load waiting for the current save. Each site that reads it clears it once used.
     */
    private String queuedFileName = "";
    private String savingFileName;
    private String loadingFileName;
    /**
     * URIs whose download holds a slot in activeDownloadCount. The field is null when empty: each
     * removal site sets it back to null, and addPendingDownload recreates it.
     */
    private Set<String> pendingDownloads;
    /**
     * Wall-clock milliseconds. The map is dirty while lastChangeTime is greater than lastSaveTime.
     * A change in the same millisecond as a save start therefore counts as saved, because the test
     * is strict.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Recorded when a save starts and copied into lastSaveTime only on a matching SAVED broadcast.
     */
    private long saveStartTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Called by a map when it deletes a file. Success becomes a DELETED broadcast, and failure
     * becomes an error carrying the key and a message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Process-wide registry from cache file name to map, shared by all code in the process through
     * registerCache and getCache. It is created on first registration and never holds empty keys
     * or null maps.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Capacity passed to each new AudioCacheMap.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * A null map removes the entry, an existing key is overwritten, and a null or empty key is
     * ignored.
     */
    public static void registerCache(String key, AudioCacheMap map) {
        if ((key != null) && (key.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                }
                else {
                    unregisterCache(key);
                }
            }
        }
    }

    private static void unregisterCache(String key) {
        if ((key != null) && (key.length() > 0)) {
            if (cacheMaps != null) {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null, empty or unregistered key, and before anything has been registered.
     */
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap result = null;

        if ((key != null) && (key.length() > 0)) {
            if (cacheMaps != null) {
                result = cacheMaps.get(key);
            }
        }
        return result;
    }

    /**
     * Stores "notfound_" plus the name as true in private preferences, written asynchronously by
     * apply. Nothing in this class clears the flag, so a marked name is skipped by
     * mergeAndDeleteFile from then on.
     */
    private static void markNotFound(Context context, String audioCacheKey) {
        if ((audioCacheKey != null) && (audioCacheKey.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + audioCacheKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Declared after deleteListener, so that field is already set when this initializer runs.
     * Moved above it, the map would receive a null listener. The status listener is attached in
     * onCreate.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Every status change reported by a map marks the cache dirty, is rebroadcast as
     * STATUS_CHANGE, and is passed on to listener when one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, state);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    private AudioCacheApi.StatusListener listener;

    /**
     * The save goes under currentFileName and is skipped when the map has no newer changes than
     * the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFileName);
        }
    }

    /**
     * Each call adds one slot before entering the foreground. Repeated calls reuse the same
     * notification id, so the one notification is replaced.
     */
    private void startForegroundNotification(Notification n) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, n);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dalnetor.ebony.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnetor.ebony.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Clients receive LOADED with the file name for plain loads, merged loads and reloads of the
     * current file.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dalnetor.ebony.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnetor.ebony.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * For example, a change at 2000 after a save confirmed at 1500 gives true. Equal times give
     * false.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalnetor.ebony.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnetor.ebony.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalnetor.ebony.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalnetor.ebony.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnetor.ebony.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalnetor.ebony.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download() finds the target file already on disk. No download starts and no slot
     * is taken.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalnetor.ebony.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnetor.ebony.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalnetor.ebony.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalnetor.ebony.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnetor.ebony.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalnetor.ebony.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra. The downloader error path instead puts its message text in
     * FILE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dalnetor.ebony.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnetor.ebony.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Here FILE holds the key and the text travels in ERROR_MESSAGE, a different layout from the
     * downloader error broadcast.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dalnetor.ebony.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnetor.ebony.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dalnetor.ebony.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The state is sent by enum name, so receivers must map it back with CacheState.valueOf.
     */
    void broadcastStatus(String key, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.dalnetor.ebony.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnetor.ebony.extra.STATUS", state.name());
        intent.putExtra("com.dalnetor.ebony.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dalnetor.ebony.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnetor.ebony.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once with the application context and the channel created in onCreate. The
     * notification is ongoing and alerts only once, and callers overwrite the content text each
     * time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A request for the name already loading is dropped. A different name replaces
     * loadingFileName, so broadcasts for the earlier load stop matching the tracked name. The
     * loader is started as a plain service.
     */
    final void loadFile(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (!fileName.equals(loadingFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.dalnetor.ebony.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(loaderIntent);
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Makes the map registered under fileName current, or registers and loads a fresh empty map
     * when none exists. With merge set, the outgoing map is merged into the incoming one first.
     * The new map always gets this service's listeners.
     */
    private void setCurrentCache(String fileName, boolean merge) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;
            registerCache(fileName, currentCache);
            loadFile(fileName);
        }
        else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (merge && (currentCache != null) && (cache != currentCache)) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        currentFileName = fileName;
    }

    /**
     * The map is registered under the name before the saver starts, so getCache returns it while
     * the save runs. A second save for the name in flight is dropped. A different name replaces
     * savingFileName, so the earlier save's outcome is then ignored.
     */
    private void saveCacheFile(String fileName, AudioCacheMap cache) {
        if ((fileName != null) && (fileName.length() > 0) && (cache != null)) {
            if (!fileName.equals(savingFileName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(fileName, cache);
                saverIntent.putExtra("com.dalnetor.ebony.extra.FILENAME", fileName);
                savingFileName = fileName;
                saveStartTime = System.currentTimeMillis();
                // Started as a foreground service, the saver must call startForeground soon after
                // starting on Android O and later.
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    private void saveCache(String fileName) {
        saveCacheFile(fileName, currentCache);
    }

    /**
     * ArraySet keeps the set compact for the few downloads usually in flight, and adding a URI
     * already present has no effect.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * A download started for a cache file that is no longer current and that ended without a
     * file gives back its slot, so the key can be downloaded again and the notification can end.
     */
    private void releaseOtherCacheDownload(String fromUri) {
        // Both callers check isPending first, so the set is non-null here.
        pendingDownloads.remove(fromUri);
        if (pendingDownloads.isEmpty()) {
            pendingDownloads = null;
        }
        --activeDownloadCount;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Null-safe for both the set and the URI.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    /**
     * The same name does nothing. When a named file is current, its map stays registered under the
     * old name and is saved, then the new file's map replaces it without merging. When no name is
     * set, the unnamed map's entries are merged into the new file's map. An empty name is ignored.
     */
    public void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    registerCache(currentFileName, currentCache);
                    saveCache(currentFileName);
                }
                else {
                    setCurrentCache(fileName, true);
                    return;
                }
            }
            setCurrentCache(fileName, false);
        }
    }

    /**
     * These setters forward to the current map and do nothing when there is none. State changes
     * reach clients through the status listener.
     */
    public void setItemProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    public void setItemSizeAndState(String fromUri, int sizeKB, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setSizeAndState(fromUri, sizeKB, state);
        }
    }

    public void setItemState(String fromUri, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setState(fromUri, state);
        }
    }

    public void setItemDownloaded(String fromUri, boolean isDownloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, isDownloaded);
        }
    }

    public boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when its file is already on disk, or when a
     * download was started. It returns false when connectivity is reported unavailable, with no
     * state change. With overwrite set, the on-disk check is skipped and a new download starts.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        boolean result = false;
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (!overwrite && currentCache.hasFile(fromUri)) {
                String toPath = currentCache.getFilePath(fromUri);
                // The map may hold a path whose file is gone. Only an existing file counts as
                // cached, and otherwise the download proceeds.
                if (new File(toPath).exists()) {
                    currentCache.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    result = true;
                }
            }
            if (!result) {
                if (ConnectivityChecker.isAvailable()) {
                    currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);
                    File cacheDirectory = new File(currentCache.getDirectory());
                    cacheDirectory.mkdirs();
                    // A fresh path is created and stored in the map before the request is built.
                    // The TO_PATH extra then reads that stored path back.
                    String filePath = currentCache.createPath(fromUri);
                    currentCache.setPath(fromUri, filePath);
                    Intent serviceIntent = new Intent(this, FileDownloader.class);
                    serviceIntent.putExtra("com.dalnetor.ebony.extra.FROM_URI", fromUri);
                    serviceIntent.putExtra("com.dalnetor.ebony.extra.TO_PATH", currentCache.getFilePath(fromUri));
                    serviceIntent.putExtra("com.dalnetor.ebony.extra.ACCEPT_HEADER", "audio/*");
                    serviceIntent.putExtra("com.dalnetor.ebony.extra.AUTOPLAY", autoplay);
                    // This tag is how FileDownloaderReceiver and the updater later tell whether
                    // the finished download belongs to the current file.
                    serviceIntent.putExtra("com.dalnetor.ebony.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    serviceIntent.putExtra("com.dalnetor.ebony.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        serviceIntent.putExtra("com.dalnetor.ebony.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    serviceIntent.putExtra("com.dalnetor.ebony.extra.OVERWRITE", false);
                    // Asks the downloader to refuse text/html responses, which would otherwise be
                    // saved as audio.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    serviceIntent.putStringArrayListExtra(
                            "com.dalnetor.ebony.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    Notification n = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // The service enters the foreground and takes a slot before the downloader
                    // starts. The URI is then marked pending so repeat requests return early.
                    startForegroundNotification(n);
                    startService(serviceIntent);
                    addPendingDownload(fromUri);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Only queued or running downloads are cancelled. The result arrives later as a CANCELLED
     * broadcast from the downloader, which frees the slot.
     */
    public void cancelDownload(String fromUri) {
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.CacheState state = currentCache.getState(fromUri);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                Intent cancelIntent = new Intent("com.dalnetor.ebony.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.dalnetor.ebony.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.dalnetor.ebony.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.dalnetor.ebony.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once the request is accepted, even though the file is deleted asynchronously. A
     * missing file is marked not downloaded at once. It returns false when connectivity is
     * reported unavailable or the map has no file for the URI.
     */
    public boolean deleteDownload(final String fromUri) {
        boolean result = false;

        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0) &&
                ConnectivityChecker.isAvailable() && currentCache.hasFile(fromUri)) {
            final String path = currentCache.getFilePath(fromUri);
            if ((path != null) && (path.length() > 0)) {
                File f = new File(path);
                if (f.exists()) {
                    AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            // This runs when the deleter reports back and acts on whatever map is
                            // current at that time.
                            if (success) {
                                currentCache.setDownloaded(fromUri, false);
                                currentCache.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            }
                            else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                }
                else {
                    currentCache.setDownloaded(fromUri, false);
                    currentCache.setState(fromUri, CacheItem.CacheState.READY);
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Starts a merge load for another cache file, unless it is flagged not found or is the current
     * file. The loader receiver then merges it into the current map and deletes it. The load does
     * not touch loadingFileName.
     */
    public void mergeAndDeleteFile(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.dalnetor.ebony.extra.FILENAME", fileName);
                loaderIntent.putExtra("com.dalnetor.ebony.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Falls back to CacheItem.empty() when no map is current, so callers never receive null from
     * this method.
     */
    public CacheItem getItem(String fromUri) {
        CacheItem result = CacheItem.empty();
        if (currentCache != null) {
            result = currentCache.getItem(fromUri);
        }
        return result;
    }

    public boolean isDownloaded(String fromUri) {
        return (currentCache != null) && currentCache.isDownloaded(fromUri);
    }

    public boolean hasFile(String fromUri) {
        return (currentCache != null) && currentCache.hasFile(fromUri);
    }

    /**
     * These path getters return an empty string when no map is current, instead of null.
     */
    public String getFilePath(String fromUri) {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getFilePath(fromUri);
        }
        return result;
    }

    public String getTempPath(String fromUri) {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getTempPath(fromUri);
        }
        return result;
    }

    public String getCacheDirectory() {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getDirectory();
        }
        return result;
    }
}
