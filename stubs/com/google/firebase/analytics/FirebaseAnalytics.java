/*
 * Stand-in for Firebase Analytics, a Google service that is not rebuilt here: it writes each
 * event with its parameters to the log.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.FirebaseApp;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";

    public static FirebaseAnalytics getInstance(Context context) {
        FirebaseApp.getInstance();
        return new FirebaseAnalytics();
    }

    /**
     * Only logs the event, unlike Firebase.
     */
    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "event " + name + " " + params);
    }
}
