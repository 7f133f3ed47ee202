// Stand-in for Firebase Crashlytics: its crash-reporting service (and the Firebase project it
// reports to) can't be had here, so the served library can't start. Reports go to the log, with the
// custom keys set so far.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, Object> customKeys = new LinkedHashMap<>();

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }

    public synchronized void setCustomKey(String key, String value) { customKeys.put(key, value); }

    public synchronized void setCustomKey(String key, boolean value) { customKeys.put(key, value); }

    public void log(String message) { Log.i(TAG, message); }

    public synchronized void recordException(Throwable throwable) {
        Log.w(TAG, "non-fatal " + customKeys, throwable);
    }
}
