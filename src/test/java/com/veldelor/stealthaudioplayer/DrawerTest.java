/*
 * Robolectric tests of the main screen, driven through its drawer. start grants storage, launches
 * LaunchingActivity and builds the activity it starts, so each test begins where a user would
 * after granting. pick selects a drawer item by tag and idles so that the fragment transaction
 * commits before assertScreen reads the content frame, toolbar title and menu. The tests cover the
 * drawer's item order and screen switching, the back-press sequence, selection kept across
 * recreation, and whether an interstitial is created depending on a saved preference.
 */
package com.veldelor.stealthaudioplayer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Runs every task now due on the main looper; fragment commits and posted callbacks take
     * effect only after this.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main screen as LaunchingActivity opens it once storage is granted. */
    static ActivityController<DrawerAndFragmentActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting before LaunchingActivity is built lets it start the main activity during setup,
        // which getNextStartedActivity then returns.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        LaunchingActivity gate = Robolectric.buildActivity(LaunchingActivity.class).setup().get();
        Intent next = shadowOf(gate).getNextStartedActivity();
        ActivityController<DrawerAndFragmentActivity> c = Robolectric.buildActivity(DrawerAndFragmentActivity.class, next).setup();
        idle();
        return c;
    }

    static void pick(DrawerAndFragmentActivity a, String tag) {
        // The true argument fires the item's click handling as a tap would, so the activity swaps
        // the fragment.
        a.drawer.setSelection(a.drawer.getDrawerItem(tag), true);
        idle();
    }

    private static void assertScreen(DrawerAndFragmentActivity a, Class<?> fragment, String title, boolean search) {
        assertEquals(fragment, a.getFragmentManager().findFragmentById(R.id.content_frame).getClass());
        assertEquals(title, a.myToolbar.getTitle().toString());
        Menu menu = a.myToolbar.getMenu();
        // The title also serves as the failure message, so a failing assertion names the screen.
        assertEquals(title, search, menu.findItem(R.id.search).isVisible());
        assertFalse(title, menu.findItem(R.id.folderUpButton).isVisible());
    }

    @Test
    public void drawerItemsSwapScreens() {
        DrawerAndFragmentActivity a = start().get();
        List<String> names = new ArrayList<>();
        for (IDrawerItem item : a.drawer.getDrawerItems()) {
            if (item instanceof PrimaryDrawerItem) {
                names.add(((PrimaryDrawerItem) item).getName().getText().toString());
            }
        }
        // Only PrimaryDrawerItem names are collected, so items of other kinds do not appear in
        // this list.
        assertEquals(Arrays.asList("Stealth Player", "Activate for ALL APPS", "All Files", "Videos", "Folders",
                "Invite Friends", "About", "Settings"), names);
        assertEquals("v1.0", ((PrimaryDrawerItem) a.drawer.getDrawerItems().get(0)).getBadge().getText().toString());
        assertScreen(a, AllFilesFragment.class, "Stealth Player", true);

        pick(a, "DRAWER_UNIVERSAL");
        assertScreen(a, UniversalFragment.class, "Universal App Support", false);
        pick(a, "DRAWER_ALL_VIDEOS");
        assertScreen(a, AllVideosFragment.class, "Videos", false);
        pick(a, "DRAWER_FOLDERS");
        assertScreen(a, FoldersFragment.class, "Folders", false);
        pick(a, "DRAWER_ABOUT");
        assertScreen(a, AboutActivity.class, "About", false);
        pick(a, "DRAWER_SETTINGS");
        assertScreen(a, SettingsFragment.class, "Settings", false);
        // Picking the screen already shown must keep the same fragment instance rather than
        // replace it.
        Object shown = a.getFragmentManager().findFragmentById(R.id.content_frame);
        pick(a, "DRAWER_SETTINGS");
        assertSame(shown, a.getFragmentManager().findFragmentById(R.id.content_frame));
        pick(a, "DRAWER_ALL_FILES");
        assertScreen(a, AllFilesFragment.class, "Stealth Player", true);
    }

    @Test
    public void backOpensDrawerThenLeaves() {
        DrawerAndFragmentActivity a = start().get();
        a.onBackPressed();
        for (int i = 0; i < 60; i++) {
            // computeScroll steps the drawer's open animation by hand; 60 steps of 16 ms give it
            // about a second.
            a.drawer.getDrawerLayout().computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // The first back press opens the drawer and shows the toast while the activity stays.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertTrue(a.drawer.isDrawerOpen());
        assertFalse(a.isFinishing());
        // A second press, with the drawer open, finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void recreationKeepsSelection() {
        ActivityController<DrawerAndFragmentActivity> c = start();
        pick(c.get(), "DRAWER_SETTINGS");
        // Destroys the activity and rebuilds it from its saved state, which must bring back the
        // selected tag and title.
        c.recreate();
        idle();
        assertEquals("Settings", c.get().myToolbar.getTitle().toString());
        assertEquals("DRAWER_SETTINGS", c.get().selectedItem);
        assertEquals(SettingsFragment.class, c.get().getFragmentManager().findFragmentById(R.id.content_frame).getClass());
    }

    /**
     * mInterstitialAd is private, so it is read through reflection; null means no interstitial was
     * created.
     */
    private static Object interstitial(DrawerAndFragmentActivity a) throws Exception {
        Field f = DrawerAndFragmentActivity.class.getDeclaredField("mInterstitialAd");
        f.setAccessible(true);
        return f.get(a);
    }

    @Test
    public void interstitialOnlyWhileNotAdFree() throws Exception {
        DrawerAndFragmentActivity a = start().get();
        assertNotNull(interstitial(a));
        pick(a, "DRAWER_ABOUT");
        // Picking About starts no activity, so the screen is shown only as a fragment.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertScreen(a, AboutActivity.class, "About", false);

        // commit() writes synchronously, so the start() call below already sees the ad-free flag.
        RuntimeEnvironment.getApplication().getSharedPreferences("savedData", Context.MODE_PRIVATE)
                .edit().putBoolean("adFreeEnabled", true).commit();
        // An activity built after the flag is set creates no interstitial.
        assertNull(interstitial(start().get()));
    }
}
