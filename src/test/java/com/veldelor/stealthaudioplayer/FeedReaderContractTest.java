/*
 * Checks that paths inserted into the feed table come back in insertion order from
 * ConstantStuff.readInformationFromSQLDatabase. It also checks that onUpgrade and onDowngrade each
 * leave the table empty but still usable for new rows. The helper is built once from the
 * Robolectric application context, and store opens and closes a writable database for every
 * insert.
 */
package com.veldelor.stealthaudioplayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class FeedReaderContractTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final FeedReaderContract.FeedReaderDbHelper helper = new FeedReaderContract.FeedReaderDbHelper(context);

    /**
     * Inserts one row with only the file path column set, then closes the database before the
     * reader is called.
     */
    private void store(String path) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(FeedReaderContract.FeedEntry.COLUMN_NAME_FILEPATH, path);
        db.insert(FeedReaderContract.FeedEntry.TABLE_NAME, null, values);
        db.close();
    }

    @Test
    public void storedPathsComeBackAndVersionChangesEmptyTheTable() {
        store("/sdcard/Ringtones");
        // The apostrophe checks that a quote inside a path is stored and read back unchanged.
        store("/sdcard/Notes's");
        assertArrayEquals(new CharSequence[]{"/sdcard/Ringtones", "/sdcard/Notes's"},
                ConstantStuff.readInformationFromSQLDatabase(context));

        // After moving from version 1 to 2, the read returns no rows. The store that follows shows
        // the table was recreated and accepts inserts again.
        helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
        assertArrayEquals(new CharSequence[0], ConstantStuff.readInformationFromSQLDatabase(context));
        store("/sdcard/Alarms");
        assertArrayEquals(new CharSequence[]{"/sdcard/Alarms"}, ConstantStuff.readInformationFromSQLDatabase(context));

        // Going back from version 2 to 1 must empty the table in the same way and leave it
        // writable.
        helper.onDowngrade(helper.getWritableDatabase(), 2, 1);
        assertArrayEquals(new CharSequence[0], ConstantStuff.readInformationFromSQLDatabase(context));
        store("/sdcard/Music");
        assertArrayEquals(new CharSequence[]{"/sdcard/Music"}, ConstantStuff.readInformationFromSQLDatabase(context));
    }
}
