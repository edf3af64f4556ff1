/*
 * Defines the SQLite schema for a table of file paths named blacklistFoldersTable and the helper
 * that creates it in BlacklistFolders.db. Any version change, up or down, drops the table and
 * recreates it empty.
 */
package com.veldelor.stealthaudioplayer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

final class FeedReaderContract{
    private FeedReaderContract(){}

    static class FeedEntry implements BaseColumns {
        static final String TABLE_NAME = "blacklistFoldersTable";
        static final String COLUMN_NAME_FILEPATH = "filePath";
        /**
         * Each row is an integer _ID primary key plus one text file path.
         */
        static final String SQL_CREATE_ENTRIES = "CREATE TABLE " + FeedEntry.TABLE_NAME + " (" + FeedEntry._ID + " INTEGER PRIMARY KEY," + FeedEntry.COLUMN_NAME_FILEPATH + " TEXT)";
        static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + FeedEntry.TABLE_NAME;
    }
    static class FeedReaderDbHelper extends SQLiteOpenHelper{
        static final int DATABASE_VERSION = 1;
        static final String DATABASE_NAME = "BlacklistFolders.db";


        FeedReaderDbHelper(Context context){
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        public void onCreate(SQLiteDatabase db){
            db.execSQL(FeedEntry.SQL_CREATE_ENTRIES);
        }
        /**
         * Changing DATABASE_VERSION erases every stored path, because the table is dropped and
         * rebuilt empty.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
            db.execSQL(FeedEntry.SQL_DELETE_ENTRIES);
            onCreate(db);
        }
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
            // A downgrade takes the same drop-and-recreate path instead of failing.
            onUpgrade(db, oldVersion, newVersion);
        }
    }
}
