/*
 * Registers a local receiver for the playlist manager's broadcasts, then starts the manager with a
 * load request for the playlist file. When loading fails, it hands the manager an empty playlist
 * and asks it to expand that from the four resource arrays and save the result. A loaded or
 * expanded playlist refills the track list from the manager's current playlist and fades out the
 * loading panel. Tapping a track shows dialog 3 and starts a TrackResolver, whose listener fills
 * in dialog 2 through setTrackInfoText.
 */
package com.dalnetor.ebony;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the player screens share: the track list of the playlist that the screen's own playlist
 * manager loads (or expands from the screen's arrays and saves, the first time), the loading
 * panel, and a picked track's info (dialog 3 while the track is read, then dialog 2).
 */
abstract class AudioplayerActivity extends Activity {

    private final Class<? extends Service> managerClass;
    /** The manager's actions are this prefix + "action.", its broadcasts this prefix + "broadcast.". */
    private final String managerPrefix;
    private final String extraPrefix;
    private final String playlistFile;
    private final String playlistId;
    private final String playlistName;
    /**
     * Read by index 0 to 3 as the files, titles, descriptions and track types arrays, so at least
     * four ids must be passed or building the expand request throws
     * ArrayIndexOutOfBoundsException.
     */
    private final int[] trackArrays;

    /**
     * A copy of the manager playlist's tracks, refilled on each update; the adapter reads only
     * this list, so it changes only when updatePlayerViews runs.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    SlidingPanel loadingPanel;
    TrackResolver trackInfoRequest;
    String trackInfoText = "";
    private AlertDialog trackInfoDialog;

    AudioplayerActivity(Class<? extends Service> managerClass, String managerPrefix, String extraPrefix,
                        String playlistFile, String playlistId, String playlistName, int... trackArrays) {
        this.managerClass = managerClass;
        this.managerPrefix = managerPrefix;
        this.extraPrefix = extraPrefix;
        this.playlistFile = playlistFile;
        this.playlistId = playlistId;
        this.playlistName = playlistName;
        this.trackArrays = trackArrays;
    }

    /** The manager's own load request for the file. */
    abstract Intent createLoadIntent(String fileName);

    /** Hands the manager the playlist that it expands. */
    abstract void setBasePlaylist(Playlist playlist);

    /** The manager's current playlist. */
    abstract Playlist getPlaylist();

    /** Forgets the last kept failure and gives the listener for a new track info request. */
    abstract TrackResolver.ResultListener createTrackInfoListener(AudioItem item);

    /**
     * The filter admits only the three manager broadcasts, so the else branch handles both
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // The empty base playlist is handed over before EXPAND is sent, since the manager
                // expands the playlist it was given.
                setBasePlaylist(new Playlist(playlistId, playlistName));
                Intent expandIntent = new Intent(managerPrefix + "action.EXPAND", null, context, managerClass);
                expandIntent.putExtra(extraPrefix + "FILES_RES_ID", trackArrays[0]);
                expandIntent.putExtra(extraPrefix + "TITLES_RES_ID", trackArrays[1]);
                expandIntent.putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", trackArrays[2]);
                expandIntent.putExtra(extraPrefix + "TRACK_TYPES_RES_ID", trackArrays[3]);
                expandIntent.putExtra(extraPrefix + "FILENAME", playlistFile);
                // The expanded playlist is saved under the same file name the load request used,
                // so a later load can find it instead of expanding again.
                expandIntent.putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true);
                startService(expandIntent);
            } else {
                updatePlayerViews();
            }
        }
    };

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> trackAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) { };
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than captured when the holder is
                    // created, because a holder is reused for other positions.
                    showTrackInfo(tracks.get(holder.getAdapterPosition()));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(tracks.get(position).title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        loadingPanel = findViewById(R.id.loading_panel);
        RecyclerView trackList = findViewById(R.id.track_list);
        // Tracks are laid out in two columns.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(trackAdapter);

        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The receiver is registered before the manager starts, so a quick reply is not missed.
        startService(createLoadIntent(playlistFile));
    }

    @Override
    protected void onDestroy() {
        // Pairs the registration in onCreate, so no broadcast reaches a destroyed activity's
        // views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** Shows the current playlist's tracks; the loading panel fades out. */
    void updatePlayerViews() {
        // Cleared even when getPlaylist returns null, so a missing playlist shows an empty list
        // rather than stale tracks.
        tracks.clear();
        Playlist playlist = getPlaylist();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        trackAdapter.notifyDataSetChanged();
        loadingPanel.fadeOut();
    }

    void showTrackInfo(AudioItem item) {
        // Dialog 3 is shown before resolving starts, so it is already up if the listener answers
        // at once.
        showDialog(3);
        // The request is kept in trackInfoRequest until resetTrackInfoRequest clears it.
        trackInfoRequest = new TrackResolver(createTrackInfoListener(item));
        trackInfoRequest.resolve(item);
    }

    void resetTrackInfoRequest() {
        trackInfoRequest = null;
    }

    /** Passes a resolved track on: a kept failure to failure, a track with tags to callback, else fallback. */
    static void passOn(ResolvedTrack track, boolean failed, TrackInfoCallback callback, Runnable fallback, Runnable failure) {
        // The failure flag is checked first, so a kept failure wins even when the track has info.
        if (failed) {
            failure.run();
        } else if (track.info != null) {
            callback.onTrackInfoReady(track.info);
        } else {
            fallback.run();
        }
    }

    /** Dialog 2's text: the fields that have a value, one a line. */
    void setTrackInfoText(String... fields) {
        List<String> lines = new ArrayList<>();
        for (String field : fields) {
            // Null and empty fields are skipped; for example ("Title", "", null, "Artist") gives
            // "Title\nArtist".
            if (!TextUtils.isEmpty(field)) {
                lines.add(field);
            }
        }
        trackInfoText = TextUtils.join("\n", lines);
        // Activity creates dialog 2 once and reuses it on later showings, so new text must be
        // pushed into the existing dialog here; before it exists, onCreateDialog reads
        // trackInfoText itself.
        if (trackInfoDialog != null) {
            trackInfoDialog.setMessage(trackInfoText);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog busy = new ProgressDialog(this);
            busy.setIndeterminate(true);
            busy.setMessage(getString(R.string.getting_track_info));
            return busy;
        }
        if (id == 2) {
            trackInfoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
            return trackInfoDialog;
        }
        // Any other id falls to the Activity default, which returns null.
        return super.onCreateDialog(id);
    }
}
