/*
 * Sends screen views and errors only to the Android log. A single instance is created lazily and
 * handed out by the synchronized getInstance, which does not use the Context it receives.
 */
package com.cylevel.pollenallergyalert.service2;

import android.content.Context;
import android.util.Log;

/**
 * Screen and error reporting, written to the log.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    private static Analytics instance;

    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void logError(String tag, Exception exception) {
        // String.valueOf keeps a null exception message from being passed as the log text and
        // prints "null" instead.
        Log.e(tag, String.valueOf(exception.getMessage()), exception);
    }

    public void reportError(String screenName, Exception exception) {
        Log.e(TAG, "Error on " + screenName, exception);
    }

    public void trackScreen(String screenName) {
        Log.i(TAG, "Screen " + screenName);
    }
}
