/*
 * Contains a single Robolectric test that walks the app's start path. start seeds storage,
 * launches the activity resolved for the launcher intent and, if a grant button shows, answers its
 * permission request. It then builds whichever activity the first one started. show renders an
 * activity's decor view through draw into a PNG and prints each visible, non-empty text below it
 * through printTexts, indented one space per level. Idling the main looper between steps lets
 * posted work and worker results arrive before each screenshot.
 */
package com.veldelor.stealthaudioplayer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (run by the README's start command, not by the test run):
 * seeds the emulated external storage from -Dstart.storage, starts the launcher activity, grants
 * storage, follows the activity it starts and writes a PNG of each screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // An unset property gives the empty string, which seedStorage treats as nothing to copy.
        seedStorage(System.getProperty("start.storage", ""));
        Application app = RuntimeEnvironment.getApplication();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        // Takes the first matching activity; if there is none, get(0) throws and the run stops.
        String launcher = found.get(0).activityInfo.name;
        launch.setClassName(app, launcher);
        // setup() takes the activity through create, start and resume and makes it visible, so it
        // can be drawn.
        Activity first = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch).setup().get();
        show(first, "1-launch");

        View grant = first.findViewById(R.id.bGrantPermission);
        // Runs only when the launch screen shows a grant button. Its click issues the request,
        // which the shadow records; the same permissions are then granted and the result is
        // delivered by hand, as an accept would deliver it.
        if (grant != null) {
            grant.performClick();
            String[] asked = shadowOf(first).getLastRequestedPermission().requestedPermissions;
            shadowOf(app).grantPermissions(asked);
            first.onRequestPermissionsResult(shadowOf(first).getLastRequestedPermission().requestCode,
                    asked, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // The activity the first one started, either at launch or after the grant; if it started
        // none, this is null and the next line throws.
        Intent next = shadowOf(first).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        // The lists load on a worker thread; give them a moment and let the main looper deliver.
        for (int i = 0; i < 40; i++) {
            // Forty rounds of 50 ms give the storage walk about two seconds, and each idle runs
            // any onPostExecute already posted.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        show(main, "2-main");
        if (main instanceof DrawerAndFragmentActivity) {
            ((DrawerAndFragmentActivity) main).drawer.openDrawer();
            // A DrawerLayout finishes opening only as frames are drawn.
            for (int i = 0; i < 60; i++) {
                // Each draw plus a 16 ms idle is about one frame, so 60 rounds give the drawer
                // animation about a second to settle.
                draw(main);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            }
            show(main, "3-drawer-open");
        }
    }

    /**
     * Copies the tree at from into external storage, keeping relative paths. Files.walk lists a
     * folder before its contents, so each folder exists before a file is copied into it; existing
     * files are overwritten.
     */
    private static void seedStorage(String from) throws Exception {
        if (from.isEmpty()) {
            return;
        }
        Path source = new File(from).toPath();
        Path target = Environment.getExternalStorageDirectory().toPath();
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // relativize gives an empty path for the source root itself, which resolves to the
                // storage root.
                Path to = target.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static Bitmap draw(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // A decor view that has not been laid out has zero size, which createBitmap rejects, so
        // both sides are at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void show(Activity activity, String name) throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        printTexts(activity.getWindow().getDecorView(), "");
    }

    private static void printTexts(View view, String indent) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent + " ");
            }
        }
    }
}
