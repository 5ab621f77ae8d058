/*
 * Drives two player screens end to end under Robolectric: start builds an activity and lets Host
 * run the services it started, titles reads the rendered list rows, and pick taps a row and reads
 * the dialog shown after the busy dialog. Tags are planted with ShadowMediaMetadataRetriever under
 * a track's URL, so each test controls what can be read from that track's source.
 */
package com.dalnetor.ebony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerScreensTest {

    static <T extends Activity> T start(Class<T> screen) throws Exception {
        // setup takes the activity through create, start and resume; the services it started only
        // run in the Host call that follows.
        T activity = Robolectric.buildActivity(screen).setup().get();
        Host.runStartedServices();
        return activity;
    }

    static String titles(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        StringBuilder shown = new StringBuilder();
        // Counts only the rows the RecyclerView has laid out, each taken to be a TextView; three
        // rows give "A|B|C|".
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.append(((TextView) list.getChildAt(i)).getText()).append('|');
        }
        return shown.toString();
    }

    /** Picks track i and returns the text of the info dialog that then shows, or null. */
    static String pick(Activity activity, int i) throws Exception {
        // Advances the main clock one second so delayed work posted by the screen runs before the
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((RecyclerView) activity.findViewById(R.id.track_list)).findViewHolderForAdapterPosition(i).itemView.performClick();
        Dialog busy = ShadowDialog.getLatestDialog();
        assertTrue(busy instanceof ProgressDialog && busy.isShowing());
        // the host's removeDialog forgets the busy dialog without dismissing it
        Host.await(() -> ShadowDialog.getLatestDialog() != busy || ShadowToast.getTextOfLatestToast() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog counts only if it replaced the busy one and is showing; a toast instead yields
        // null.
        return (dialog != busy) && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    static void tag(String url, String title, String artist, String album, String genre) {
        // Keyed by URL, so only a retriever opened on that exact URL sees these values.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
    }

    @Test
    public void launcherExpandsSavesAndListsItsTracksThenShowsTheirInfo() throws Exception {
        Audioplayer_1588854176_1713b155c2 first = start(Audioplayer_1588854176_1713b155c2.class);
        assertEquals("Morning Bells|Harbour Rain|Night Train|", titles(first));
        assertEquals(View.GONE, first.findViewById(R.id.loading_panel).getVisibility());
        File saved = first.getFileStreamPath("audioplayer_1588854176.json");
        assertTrue(saved.exists());

        // Ages the saved file to the epoch; the second start must still end FRESH with the same
        // titles.
        saved.setLastModified(0);
        Audioplayer_1588854176_1713b155c2 second = start(Audioplayer_1588854176_1713b155c2.class);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1588854176_1713b155c2_PlaylistManager.getStatus(second));
        assertEquals("Morning Bells|Harbour Rain|Night Train|", titles(second));

        tag("https://example.org/ebony/morning-bells.mp3", "Bells", "Town Choir", "Mornings", "Field recording");
        // The item title shows rather than the tag title "Bells", followed by the tagged artist,
        // album and genre and then the item's description.
        assertEquals("Morning Bells\nTown Choir\nMornings\nField recording\nChurch bells at dawn", pick(second, 0));
    }

    @Test
    public void launcherFallsBackToTheItemOrReportsATrackWithNoSource() throws Exception {
        Audioplayer_1588854176_1713b155c2 screen = start(Audioplayer_1588854176_1713b155c2.class);
        // Track 1 has no tags, so the dialog falls back to the item's title and description.
        assertEquals("Harbour Rain\nRain on the harbour wall", pick(screen, 1));
        assertTrue(screen.trackInfoShown);

        // An empty URL leaves no source to read, so no info dialog appears and a toast reports it.
        Audioplayer_1588854176_1713b155c2_PlaylistManager.getLoadedPlaylist().tracks.get(2).url = "";
        assertEquals(null, pick(screen, 2));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondScreenListsItsOwnTracksAndShowsUrlAndType() throws Exception {
        Audioplayer_1588854551_3c096767e2 screen = start(Audioplayer_1588854551_3c096767e2.class);
        assertEquals("Forest Birds|City Traffic|", titles(screen));
        assertTrue(screen.getFileStreamPath("audioplayer_1588854551.json").exists());

        tag("https://example.org/ebony/forest-birds.ogg", "Birdsong", "Beech Wood", "Seasons", "Nature");
        // This screen shows tag title, artist and album, then URL and type, but not the genre.
        assertEquals("Birdsong\nBeech Wood\nSeasons\nhttps://example.org/ebony/forest-birds.ogg\naudio/ogg", pick(screen, 0));
        // Without tags only the URL and type remain.
        assertEquals("https://example.org/ebony/city-traffic.ogg\naudio/ogg", pick(screen, 1));
        assertTrue(screen.showingTrackInfo);
    }
}
