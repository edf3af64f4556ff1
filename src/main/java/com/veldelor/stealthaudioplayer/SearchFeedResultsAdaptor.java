package com.veldelor.stealthaudioplayer;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

/**
 * Suggestions for the toolbar SearchView. Each row of the cursor is [row index, item position,
 * title, artist], as ItemArrayAdapter.loadData builds it.
 */
public class SearchFeedResultsAdaptor extends SimpleCursorAdapter {

    public SearchFeedResultsAdaptor(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.tvTitle)).setText(cursor.getString(2));
        ((TextView) view.findViewById(R.id.tvArtist)).setText(cursor.getString(3));
    }
}
