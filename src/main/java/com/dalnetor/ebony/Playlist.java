/*
 * Holds a playlist's details and tracks, together with two helpers. PlaylistLoader is used by
 * calling open, which reads the file's text and timestamp, then readPlaylist, which turns the
 * parsed JSON into a Playlist. save writes the playlist given to the constructor or the one last
 * read. The loader reports progress through a volatile state that another thread can poll, and a
 * JSON error becomes an IOException with state FAILED. PlaylistExpander is itself a Playlist:
 * callers set its details, addTracks appends tracks from parallel arrays, and build returns the
 * expander unless it was cancelled.
 */
package com.dalnetor.ebony;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks, with the details the playlist managers copy from a base playlist.
 */
public class Playlist {
    String id;
    String name;
    String description;
    String artwork;
    String artist;
    String genre;
    /**
     * PlaylistExpander.addTracks puts this in front of each file name that lacks "://".
     */
    String baseUrl;
    String defaultAlbum;
    String defaultArtist;
    String defaultImage;
    /**
     * Final and filled in place, by readPlaylist and by addTracks.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder, stamped with the time
     * it was written.
     */
    static class PlaylistLoader {

        enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED set from another thread is seen by the read loop in open.
         */
        volatile LoadState state = LoadState.IDLE;
        /**
         * Milliseconds since the epoch that save wrote; set by open.
         */
        long timestamp;

        private Playlist playlist;
        /**
         * Parsed by open; readPlaylist needs a successful open before it.
         */
        private JSONObject json;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp; a missing file throws FileNotFoundException.
         */
        void open(Context context, String name) throws IOException {
            state = LoadState.LOADING;
            try (InputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Stops when read returns -1 or 0, or as soon as state becomes CANCELLED.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    text.write(buffer, 0, n);
                }
                // A cancelled read returns without parsing, so json keeps its earlier value and
                // state stays CANCELLED.
                if (isCancelled()) {
                    return;
                }
                // Decoded as UTF-8, the same encoding save writes.
                json = new JSONObject(text.toString("UTF-8"));
                // A missing or non-numeric timestamp throws JSONException, which ends in FAILED
                // and an IOException.
                timestamp = json.getLong("timestamp");
                state = LoadState.LOADED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        Playlist readPlaylist(Context context) throws IOException {
            try {
                // save's put with a null value removes the key, and optString with fallback null
                // turns a missing key back into null, so null fields survive a round trip.
                Playlist result = new Playlist(json.optString("id", null), json.optString("name", null));
                result.description = json.optString("description", null);
                result.artwork = json.optString("artwork", null);
                result.artist = json.optString("artist", null);
                result.genre = json.optString("genre", null);
                result.baseUrl = json.optString("baseUrl", null);
                result.defaultAlbum = json.optString("defaultAlbum", null);
                result.defaultArtist = json.optString("defaultArtist", null);
                result.defaultImage = json.optString("defaultImage", null);
                // Unlike the optional details, "tracks" is required; its absence gives FAILED.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = track.optString("title", null);
                    item.description = track.optString("description", null);
                    item.url = track.optString("url", null);
                    item.type = track.optString("type", null);
                    result.tracks.add(item);
                }
                // Kept so that a later save writes the playlist just read.
                playlist = result;
                return result;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        void save(Context context, String name) throws IOException {
            state = LoadState.SAVING;
            // MODE_PRIVATE replaces any earlier content; the whole JSON is built first and written
            // in one call.
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                JSONObject file = new JSONObject();
                // This stamp is what open later returns in timestamp.
                file.put("timestamp", System.currentTimeMillis());
                // The playlist must have come from the constructor or from readPlaylist before
                // save is called.
                file.put("id", playlist.id);
                file.put("name", playlist.name);
                file.put("description", playlist.description);
                file.put("artwork", playlist.artwork);
                file.put("artist", playlist.artist);
                file.put("genre", playlist.genre);
                file.put("baseUrl", playlist.baseUrl);
                file.put("defaultAlbum", playlist.defaultAlbum);
                file.put("defaultArtist", playlist.defaultArtist);
                file.put("defaultImage", playlist.defaultImage);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("url", item.url);
                    track.put("type", item.type);
                    tracks.put(track);
                }
                file.put("tracks", tracks);
                out.write(file.toString().getBytes("UTF-8"));
                state = LoadState.SAVED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        boolean isLoading() {
            return state == LoadState.LOADING;
        }

        boolean isSaving() {
            return state == LoadState.SAVING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Makes the expanded playlist: the base playlist's details are copied into its fields, then
     * the tracks come from the arrays; once built, it is that playlist.
     */
    static class PlaylistExpander extends Playlist {

        private enum State { PENDING, RUNNING, DONE }

        /**
         * Moves PENDING to RUNNING in addTracks and to DONE in build.
         */
        private volatile State state = State.PENDING;
        /**
         * Volatile, so a cancel from another thread stops the addTracks loop at the next item.
         */
        private volatile boolean cancelled;

        PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /**
         * One track for each file; a relative file name is put after the base URL when one is set.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            // The four arrays are parallel, and each must have at least files.length entries;
            // after a cancel, the tracks already added stay.
            for (int i = 0; (i < files.length) && !cancelled; i++) {
                AudioItem item = new AudioItem();
                item.url = ((baseUrl != null) && !files[i].contains("://")) ? baseUrl + files[i] : files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = trackTypes[i];
                tracks.add(item);
            }
            // The state stays RUNNING after this returns; only build moves it to DONE.
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        Playlist build() {
            state = State.DONE;
            // DONE is set even when cancelled, and the result is this expander, holding the tracks
            // it gathered.
            return cancelled ? null : this;
        }

        void cancel() {
            // Only sets the flag; the state is left for addTracks and build to move.
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isPending() {
            return state == State.PENDING;
        }
    }
}
