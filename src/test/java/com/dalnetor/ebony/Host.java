package com.dalnetor.ebony;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part in tests: runs the services that the app started and idles every looper.
 */
final class Host {

    private Host() { }

    static void idleLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Other loopers go first, so results they post reach the main looper before it idles
            // last.
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each service started so far, and those they start, until none is left. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws ClassNotFoundException {
        idleLoopers();
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
            // A new instance for every intent, unlike AudioCacheServiceTest, which reuses one per
            // class.
            Robolectric.buildService(service, next).create().startCommand(0, 1);
            idleLoopers();
        }
    }

    /** Waits for work on other threads, idling the loopers, until the condition holds (at most 5 s). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Returns without failing on timeout; the caller asserts.
        for (int i = 0; (i < 500) && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idleLoopers();
        }
    }
}
