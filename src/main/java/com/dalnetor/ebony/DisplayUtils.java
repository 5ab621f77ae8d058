package com.dalnetor.ebony;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts read from the context's configuration and display metrics.
 */
final class DisplayUtils {

    private DisplayUtils() { }

    static boolean isLargeScreen(Context context) {
        // Only the size bits of screenLayout are kept. XLARGE has a higher value than LARGE, so it
        // counts too.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
