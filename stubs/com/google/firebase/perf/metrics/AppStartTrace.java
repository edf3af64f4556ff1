// Stand-in for Firebase Performance Monitoring: app start marks are written to the device log only.
package com.google.firebase.perf.metrics;

import android.util.Log;

public final class AppStartTrace {

    private static final String TAG = "AppStartTrace";

    private AppStartTrace() {
    }

    public static void setLauncherActivityOnCreateTime(String activity) {
        Log.d(TAG, "onCreate " + activity);
    }

    public static void setLauncherActivityOnStartTime(String activity) {
        Log.d(TAG, "onStart " + activity);
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
        Log.d(TAG, "onResume " + activity);
    }
}
