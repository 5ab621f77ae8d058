package com.dalnetor.ebony;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the static helpers that need one.
 */
public class EbonyApplication extends Application {

    /**
     * Null until onCreate has run. It holds the application context, which outlives any activity.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
