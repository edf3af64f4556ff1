// Stand-in for Firebase Crash Reporting: reports are written to the device log only; nothing is sent.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {

    private static final String TAG = "FirebaseCrash";

    private FirebaseCrash() {
    }

    public static void report(Throwable throwable) {
        Log.e(TAG, "report", throwable);
    }

    public static void logcat(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
