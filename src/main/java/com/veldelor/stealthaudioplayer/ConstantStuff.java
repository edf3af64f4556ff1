package com.veldelor.stealthaudioplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

/**
 * Values and helpers shared by several screens.
 */
class ConstantStuff {

    /**
     * The columns of a search suggestion row. CursorAdapter needs "_id" first.
     */
    static final String[] columns = {"_id", "position", "title", "artist"};

    /**
     * Logs where the share came from, then opens the system share sheet with the app's store link.
     */
    static void shareAppOnSocialMedia(Activity activity, String from, FirebaseAnalytics analytics) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        analytics.logEvent("share_app", bundle);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Listen to audio and video through your phone's earpiece with Stealth Player: "
                + "https://play.google.com/store/apps/details?id=com.veldelor.stealthaudioplayer");
        activity.startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    /**
     * Every folder path on the ignore list, or an empty array when there is none.
     */
    static CharSequence[] readInformationFromSQLDatabase(Context context) {
        FeedReaderContract.FeedReaderDbHelper mDbHelper = new FeedReaderContract.FeedReaderDbHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query(FeedReaderContract.FeedEntry.TABLE_NAME,
                new String[]{FeedReaderContract.FeedEntry.COLUMN_NAME_FILEPATH},
                null, null, null, null, null);
        ArrayList<CharSequence> paths = new ArrayList<>();
        while (cursor.moveToNext()) {
            paths.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return paths.toArray(new CharSequence[0]);
    }
}
