/*
 * Drives the folders screen of DrawerAndFragmentActivity against files laid out under external
 * storage. It checks that folders are listed before files and that dot folders are left out. It
 * also checks that an empty folder only shows a message, that entering a folder makes the up item
 * visible, and that a file of unknown type offers a choice of audio or video player. Helpers from
 * ListsTest and DrawerTest create tagged files, wait for rows, tap them and read the started
 * intents.
 */
package com.veldelor.stealthaudioplayer;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.veldelor.stealthaudioplayer.DrawerTest.idle;
import static com.veldelor.stealthaudioplayer.ListsTest.next;
import static com.veldelor.stealthaudioplayer.ListsTest.put;
import static com.veldelor.stealthaudioplayer.ListsTest.rows;
import static com.veldelor.stealthaudioplayer.ListsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FoldersTest {

    /**
     * Joins the title of every laid-out row with single spaces, so a whole listing can be compared
     * as one string such as "Empty Music a.mp3 notes.xyz".
     */
    private static String titles(RecyclerView rv) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            s.append(ListsTest.text(rv.getChildAt(i), R.id.tvTitle)).append(' ');
        }
        return s.toString().trim();
    }

    /**
     * Reads whether the folder-up item in the toolbar menu is currently visible.
     */
    private static boolean upShown(DrawerAndFragmentActivity a) {
        return a.myToolbar.getMenu().findItem(R.id.folderUpButton).isVisible();
    }

    @Test
    public void foldersFirstEnterEmptyUpAndUnknownFileDialog() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "Empty").mkdirs();
        // The dot folder exists on disk but must not be among the four rows expected below.
        new File(Environment.getExternalStorageDirectory(), ".hidden").mkdirs();
        File song = put("Music/song.mp3", "Song", "Ann", "S", "1000");
        put("a.mp3", "A", "B", "C", "1000");
        // All tags are null, so notes.xyz has no metadata at all.
        File notes = put("notes.xyz", null, null, null, null);
        DrawerAndFragmentActivity a = DrawerTest.start().get();
        DrawerTest.pick(a, "DRAWER_FOLDERS");
        RecyclerView rv = rows(a, R.id.rvFolders, 4);
        // The two folders come first, then the two files, and each group is in name order.
        assertEquals("Empty Music a.mp3 notes.xyz", titles(rv));
        assertFalse(upShown(a));
        assertFalse(a.myToolbar.getMenu().findItem(R.id.search).isVisible());

        tap(rv, 0);
        // Tapping the empty folder shows a message and keeps the same four rows instead of
        // entering the folder.
        assertNotNull(ListsTest.find(a.getWindow().getDecorView(), "This folder is empty"));
        assertEquals(4, rv.getAdapter().getItemCount());

        tap(rv, 1);
        rv = rows(a, R.id.rvFolders, 1);
        assertEquals("song.mp3", titles(rv));
        assertTrue(upShown(a));
        tap(rv, 0);
        // Tapping a file inside the folder starts PlayerActivity with the file's absolute path as
        // "filePath".
        assertEquals(song.getAbsolutePath(), next(a, PlayerActivity.class).getStringExtra("filePath"));

        // Fires the up item through the menu, then drains the main looper before waiting for the
        // root listing to come back.
        a.myToolbar.getMenu().performIdentifierAction(R.id.folderUpButton, 0);
        idle();
        rv = rows(a, R.id.rvFolders, 4);
        assertEquals("Empty Music a.mp3 notes.xyz", titles(rv));
        assertFalse(upShown(a));

        tap(rv, 3);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Open as Audio", choices.getAdapter().getItem(0).toString());
        assertEquals("Open as Video", choices.getAdapter().getItem(1).toString());
        // Position 1 is "Open as Video", so the unknown file goes to VideoPlayerActivity with its
        // absolute path.
        choices.performItemClick(null, 1, 1);
        idle();
        Intent i = next(a, VideoPlayerActivity.class);
        assertEquals(notes.getAbsolutePath(), i.getStringExtra("filePath"));
    }
}
