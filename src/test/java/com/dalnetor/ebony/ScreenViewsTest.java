/*
 * Robolectric tests cover two things: the column count a ColumnGridLayoutManager settles on after
 * layout under different screen qualifiers, and how the loading panel fades out. spanCount builds
 * a fresh activity for each call, so the checks within one test do not share views. The last test
 * also checks that the panel's hidden state is carried through a save and restore of the view
 * hierarchy.
 */
package com.dalnetor.ebony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ScreenViewsTest {

    /** The span count of a 4-column list of the given width, once it is laid out. */
    static int spanCount(int listWidth) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 4);
        list.setLayoutManager(layoutManager);
        activity.setContentView(list, new FrameLayout.LayoutParams(listWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        // Before the main looper runs, the count is still the 4 given to the constructor, so any
        // change seen afterwards comes from the layout pass.
        assertEquals(4, layoutManager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void largeScreenListGetsTheColumnsNearestTheFullScreenCellWidth() {
        // At mdpi one pixel is one dp, so 2400 px is twice the 1200dp screen width; the count
        // doubles from 4 to 8 there.
        assertEquals(4, spanCount(1000));
        assertEquals(8, spanCount(2400));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void normalScreenListKeepsTheGivenColumns() {
        // The same 2400 px width under the normal size qualifier stays at the given 4, unlike the
        // large case above.
        assertEquals(4, spanCount(2400));
    }

    @Test
    public void loadingPanelFadesOutOverItsDurationAndStaysGoneAcrossSavedState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.audioplayer);
        SlidingPanel panel = activity.findViewById(R.id.loading_panel);
        long start = SystemClock.uptimeMillis();
        panel.fadeOut();
        // Right after fadeOut the panel is still visible; it only becomes GONE once the looper
        // idles, and that advances the clock by at least 400 ms.
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(SystemClock.uptimeMillis() - start >= 400);

        // The panel is hidden when the state is saved, so a freshly inflated layout that restores
        // this state must come back GONE.
        SparseArray<Parcelable> state = new SparseArray<>();
        activity.findViewById(android.R.id.content).saveHierarchyState(state);
        activity.setContentView(R.layout.audioplayer);
        activity.findViewById(android.R.id.content).restoreHierarchyState(state);
        assertEquals(View.GONE, activity.findViewById(R.id.loading_panel).getVisibility());
    }
}
