package com.veldelor.stealthaudioplayer;

import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.veldelor.stealthaudioplayer.DrawerTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsIgnoreListTest {

    private static AlertDialog latest() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    private static ListView listIn(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void ignoreListAddsPickedFolderAndRemovesTappedOne() throws Exception {
        String music = new File(Environment.getExternalStorageDirectory(), "Music").getAbsolutePath();
        new File(music).mkdirs();
        DrawerAndFragmentActivity a = DrawerTest.start().get();
        DrawerTest.pick(a, "DRAWER_SETTINGS");
        a.findViewById(R.id.bIgnore).performClick();
        idle();
        AlertDialog empty = latest();
        empty.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        AlertDialog picker = latest();
        assertNotSame(empty, picker);
        ListView folders = listIn(picker.getWindow().getDecorView());
        assertEquals("Music", folders.getAdapter().getItem(0));
        folders.performItemClick(null, 0, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new CharSequence[]{music}, ConstantStuff.readInformationFromSQLDatabase(a));

        ListView ignored = latest().getListView();
        assertEquals(music, ignored.getAdapter().getItem(0).toString());
        ignored.performItemClick(null, 0, 0);
        idle();
        assertEquals(0, ConstantStuff.readInformationFromSQLDatabase(a).length);
        assertNull(latest().getListView());
    }
}
