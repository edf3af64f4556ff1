/*
 * Checks that LaunchingActivity is the launcher entry point and that it opens
 * DrawerAndFragmentActivity and finishes only once read access to external storage is held.
 * Without the permission it shows a grant button that asks for it. A denied or empty result leaves
 * the activity in place, while a grant moves on.
 */
package com.veldelor.stealthaudioplayer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchingActivityTest {

    /**
     * The permission name is written out in full and compared against the array the activity
     * actually requested.
     */
    private static final String STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Resolves the launcher activity from the manifest through the package manager and asserts it
     * is LaunchingActivity. It then builds that activity with the same intent and runs it up to
     * resumed.
     */
    private Activity launch() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
        assertEquals(LaunchingActivity.class.getName(), name);
        return Robolectric.buildActivity(LaunchingActivity.class, launch.setClassName(app, name)).setup().get();
    }

    /**
     * The next started activity must be the drawer activity, and the launching activity must
     * already be finishing.
     */
    private static void assertOpensMain(Activity a) {
        assertEquals(DrawerAndFragmentActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void grantScreenUntilGranted() throws Exception {
        Activity a = launch();
        a.findViewById(R.id.bGrantPermission).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, asked.requestedPermissions);
        // Takes the intent recorded for the permission request off the queue, so the null check
        // below only sees activities started by the results.
        shadowOf(a).getNextStartedActivity(); // the permission dialog

        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // An empty results array must be treated the same as a denial.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[0]);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());

        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertOpensMain(a);
    }

    @Test
    public void grantedGoesStraightOn() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        Activity a = launch();
        // With the permission already granted, the grant button is never shown.
        assertNull(a.findViewById(R.id.bGrantPermission));
        assertOpensMain(a);
    }
}
