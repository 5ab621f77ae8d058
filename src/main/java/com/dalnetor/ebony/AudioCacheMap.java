package com.dalnetor.ebony;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached audio files, one CacheItem per key (the URL it was downloaded from), oldest first.
 * Past its capacity the oldest item is dropped and its file deleted. Saved as a JSON file in the
 * app's files folder. Safe to use from the main thread and the workers that load and save it.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /** A downloader writes a file at its path plus this suffix until the file is complete. */
    static final String TEMP_SUFFIX = ".part";

    /** A map shared in the process, if one is set; AudioCacheService never uses it as its own. */
    static AudioCacheMap sharedInstance;

    /**
     * Called with this map locked, on the thread that changed the state.
     */
    public AudioCacheApi.StatusListener statusListener;
    /**
     * Called later on the main thread, outside the lock; it is read when each delete ends, so a
     * listener set after an eviction still hears of it.
     */
    public DeleteListener deleteListener;

    /**
     * The most items kept; adding one more drops the oldest.
     */
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Copies in the other map's items. For a key in both, the other map's item wins unless only
     * this map's one is downloaded.
     */
    public synchronized void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Both locks are held only for the copy; the copy is then merged under this map's lock
        // alone.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            // The other map's item is skipped only when this one is downloaded and the other's is
            // not.
            if ((mine == null) || theirs.downloaded || !mine.downloaded) {
                // A new key is added as the newest, in the other map's order, and may evict this
                // map's oldest item.
                CacheItem item = item(entry.getKey());
                CacheItem.CacheState oldState = item.state;
                item.path = theirs.path;
                item.state = theirs.state;
                item.progress = theirs.progress;
                item.size = theirs.size;
                item.downloaded = theirs.downloaded;
                notifyIfChanged(entry.getKey(), oldState, item.state);
            }
        }
    }

    /**
     * A path in the cache directory named after the key, keeping the URL's file extension.
     */
    public String createPath(String key) {
        String name;
        try {
            StringBuilder hex = new StringBuilder();
            // The same key always gives the same 32 hex digits, so a URL maps to one file across
            // runs.
            for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"))) {
                // %02x prints a negative byte unsigned, so each byte gives exactly two digits:
                // (byte) -1 gives "ff" and 5 gives "05".
                hex.append(String.format("%02x", b));
            }
            name = hex.toString();
        }
        catch (NoSuchAlgorithmException | IOException e) {
            // MD5 and UTF-8 are required on every Java platform, so this is not expected.
            throw new IllegalStateException(e);
        }
        // For example, a key ending in "/a.mp3" yields the 32 digits plus ".mp3". A URL without an
        // extension keeps the bare digits.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        if ((extension != null) && (extension.length() > 0)) {
            name = name + "." + extension;
        }
        return new File(getDirectory(), name).getPath();
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Never null: callers test the length, and "" means there is no path.
        return (item != null) ? item.path : "";
    }

    public synchronized String getTempPath(String key) {
        String path = getFilePath(key);
        // For example, ".../audio/x.mp3" becomes ".../audio/x.mp3.part". There is no path when the
        // key has none.
        return (path.length() > 0) ? path + TEMP_SUFFIX : "";
    }

    public String getDirectory() {
        // Only names the folder; nothing here creates it.
        return new File(EbonyApplication.getContext().getCacheDir(), "audio").getPath();
    }

    /**
     * True when the key's download completed and its path is known; the file itself may have
     * gone since.
     */
    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.downloaded && (item.path.length() > 0);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.downloaded;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key is not added, so reading never evicts an item.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = item(key);
        CacheItem.CacheState oldState = item.state;
        item.state = state;
        // Listeners hear only real changes, so setting the same state twice is silent.
        notifyIfChanged(key, oldState, state);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        // Sends no notification; only state changes are reported.
        item(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setSizeAndState(String key, int sizeKB, CacheItem.CacheState state) {
        // The size is set before the state, so a listener told of the change already reads the new
        // size.
        item(key).size = sizeKB;
        setState(key, state);
    }

    synchronized void save(Context context, String fileName) throws IOException {
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            JSONArray list = new JSONArray();
            // Written oldest first, so the eviction order survives a save and reload.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                list.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", item.path)
                        .put("state", item.state.name())
                        .put("progress", item.progress)
                        .put("size", item.size)
                        .put("downloaded", item.downloaded));
            }
            out.write(new JSONObject().put("items", list).toString().getBytes("UTF-8"));
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Adds the items of the file; a missing file throws FileNotFoundException.
     */
    synchronized void load(Context context, String fileName) throws IOException {
        // A missing file throws FileNotFoundException, which passes out uncaught here.
        try (InputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read() gives -1 at the end; with a non-empty buffer it never returns 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            // Decoded only after all bytes are in, so a UTF-8 character split across two reads
            // stays whole.
            JSONArray list = new JSONObject(text.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < list.length(); i++) {
                JSONObject json = list.getJSONObject(i);
                // Entries are added into what is already there, and can evict past capacity. A bad
                // entry throws after the earlier entries were applied.
                CacheItem item = item(json.getString("key"));
                item.path = json.getString("path");
                // An unknown state name throws IllegalArgumentException, which ends up as an
                // IOException.
                item.state = CacheItem.CacheState.valueOf(json.getString("state"));
                item.progress = json.getInt("progress");
                item.size = json.getInt("size");
                item.downloaded = json.getBoolean("downloaded");
            }
        }
        catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * The key's item, added as the newest if it is new; adding past the capacity drops the
     * oldest item and deletes its file.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // Each add grows the map by one, so one removal restores the limit. With capacity 2
            // holding a and b, adding c drops a. With capacity 0 the new item itself is dropped
            // but still returned.
            if (items.size() > capacity) {
                Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
                Map.Entry<String, CacheItem> entry = oldest.next();
                oldest.remove();
                deleteFile(entry.getKey(), entry.getValue().path);
            }
        }
        return item;
    }

    private void deleteFile(final String key, final String path) {
        // Existence is checked on the calling thread; the delete itself runs in the background.
        if ((path.length() > 0) && new File(path).exists()) {
            new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    private void notifyIfChanged(String key, CacheItem.CacheState oldState, CacheItem.CacheState state) {
        // Read once, so the null check and the call use the same listener.
        AudioCacheApi.StatusListener listener = statusListener;
        if ((oldState != state) && (listener != null)) {
            listener.onStatusChanged(key, state);
        }
    }
}
