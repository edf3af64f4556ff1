/*
 * Tests the all-files, search and videos lists of DrawerAndFragmentActivity, and provides static
 * helpers that the folder tests also use. put writes a one-byte file under external storage and
 * registers its tags with the shadow metadata retriever. rows polls until a list has loaded and
 * laid out the expected rows, and tap, text, find and next drive or read the UI. allFiles builds a
 * shared fixture that includes a folder stored in the blacklist table.
 */
package com.veldelor.stealthaudioplayer;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.veldelor.stealthaudioplayer.DrawerTest.idle;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * Writes a one-byte file at path under external storage, creating parent folders as needed. It
     * registers only the non-null title, artist, album and duration values for the file's data
     * source, so a null stays absent and the app sees that tag as missing. Keys and values line up
     * by index.
     */
    static File put(String path, String title, String artist, String album, String ms) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[]{1});
        DataSource ds = DataSource.toDataSource(f.getAbsolutePath());
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_DURATION};
        String[] values = {title, artist, album, ms};
        for (int i = 0; i < 4; i++) {
            if (values[i] != null) {
                ShadowMediaMetadataRetriever.addMetadata(ds, keys[i], values[i]);
            }
        }
        return f;
    }

    /** The list with id once it shows n laid-out rows (lists load on worker threads). */
    static RecyclerView rows(Activity a, int id, int n) throws InterruptedException {
        RecyclerView rv = null;
        // Allows up to 150 rounds of 30 ms, about 4.5 seconds. Each round sleeps so worker threads
        // can finish, then idles the main looper so posted adapter updates and layout run. It
        // stops early only when both the adapter count and the laid-out child count equal n.
        for (int i = 0; i < 150; i++) {
            rv = a.findViewById(id);
            if (rv != null && rv.getAdapter().getItemCount() == n && rv.getChildCount() == n) {
                break;
            }
            Thread.sleep(30);
            idle();
        }
        // After a timeout, this assertion fails and shows how many rows were actually laid out.
        assertEquals(n, rv.getChildCount());
        return rv;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void tap(RecyclerView rv, int i) {
        // Clicks the row's background view rather than the row itself, then drains the main looper
        // so any work the click posted has run.
        rv.getChildAt(i).findViewById(R.id.llItemBackground).performClick();
        idle();
    }

    /**
     * Takes the next started activity intent and checks that it targets the expected class.
     */
    static Intent next(Activity a, Class<?> expected) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string
     * exactly. Returns the first match in child order, or null.
     */
    static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Set by allFiles to the tagged Music file, so tests can compare the Uri sent to the player.
     */
    private File alpha;

    /** Three audio files listed (one untagged), one under an ignored folder, one in a hidden one. */
    private DrawerAndFragmentActivity allFiles() throws Exception {
        // b.ogg in Ign2 must still be listed, because only the folder Ign is blacklisted and a
        // folder that merely shares its first letters is not excluded.
        put("Ign2/b.ogg", "Beta", "Carol Alpine", "B", "65000");
        alpha = put("Music/a.mp3", "Alpha Song", "Bob Band", "Album A", "187000");
        put("Music/untagged.mp3", null, null, null, null);
        put("Ign/sub/c.mp3", "Gamma", "Dan", "C", "1000");
        put(".hidden/d.mp3", "Delta", "Eve", "D", "1000");
        // Inserts the absolute Ign path into blacklistFoldersTable, using raw table and column
        // names, before the activity starts. The first load therefore already leaves out
        // Ign/sub/c.mp3.
        SQLiteDatabase db = new FeedReaderContract.FeedReaderDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("filePath", new File(Environment.getExternalStorageDirectory(), "Ign").getAbsolutePath());
        db.insert("blacklistFoldersTable", null, values);
        db.close();
        DrawerAndFragmentActivity a = DrawerTest.start().get();
        // Three rows are expected: b.ogg, a.mp3 and untagged.mp3. c.mp3 is under the ignored
        // folder and d.mp3 is under a dot folder.
        rows(a, R.id.rvAllFiles, 3);
        return a;
    }

    @Test
    public void allFilesListsAudioLessIgnoredAndTapOpensPlayer() throws Exception {
        DrawerAndFragmentActivity a = allFiles();
        RecyclerView rv = a.findViewById(R.id.rvAllFiles);
        // Durations in milliseconds are shown as minutes:seconds, so 65000 is 1:05 and 187000 is
        // 3:07. The untagged file falls back to its file name, an empty artist and 0:00.
        String[][] expected = {{"Beta", "Carol Alpine", "1:05"}, {"Alpha Song", "Bob Band", "3:07"}, {"untagged.mp3", "", "0:00"}};
        for (int i = 0; i < 3; i++) {
            View row = rv.getChildAt(i);
            assertEquals(expected[i][0], text(row, R.id.tvTitle));
            assertEquals(expected[i][1], text(row, R.id.tvArtist));
            assertEquals(expected[i][2], text(row, R.id.tvDuration));
        }
        // Row 1 is Alpha Song. Its intent carries the file Uri and the raw tag strings, with the
        // duration still in milliseconds.
        tap(rv, 1);
        Intent i = next(a, PlayerActivity.class);
        assertEquals(Uri.fromFile(alpha), i.getParcelableExtra("uri"));
        assertEquals("Alpha Song", i.getStringExtra("title"));
        assertEquals("Bob Band", i.getStringExtra("artist"));
        assertEquals("Album A", i.getStringExtra("album"));
        assertEquals("187000", i.getStringExtra("duration"));
    }

    @Test
    public void searchSuggestsTitleOrArtistFromTwoCharactersAndOpensPlayer() throws Exception {
        DrawerAndFragmentActivity a = allFiles();
        // setQuery with submit false only updates suggestions. A single character gives no cursor
        // or an empty one.
        a.searchView.setQuery("a", false);
        Cursor c = a.mSearchViewAdapter.getCursor();
        assertTrue(c == null || c.getCount() == 0);
        a.searchView.setQuery("al", false);
        // "al" matches the artist Carol Alpine and the title Alpha Song regardless of letter case.
        // The Beta row, matched through its artist, comes first.
        assertEquals(2, a.mSearchViewAdapter.getCount());
        View artistHit = a.mSearchViewAdapter.getView(0, null, new FrameLayout(a));
        assertEquals("Beta", text(artistHit, R.id.tvTitle));
        assertEquals("Carol Alpine", text(artistHit, R.id.tvArtist));
        View titleHit = a.mSearchViewAdapter.getView(1, null, new FrameLayout(a));
        assertEquals("Alpha Song", text(titleHit, R.id.tvTitle));
        // Clicking suggestion 1 starts the player for Alpha Song with its file Uri.
        a.onSuggestionClick(1);
        Intent i = next(a, PlayerActivity.class);
        assertEquals(Uri.fromFile(alpha), i.getParcelableExtra("uri"));
        assertEquals("Alpha Song", i.getStringExtra("title"));
    }

    @Test
    public void videosListsVideoAndTapOpensVideoPlayer() throws Exception {
        // The clip has only a title and a duration. The mp3 in the same folder must stay out of
        // the videos list.
        File clip = put("Movies/clip.mp4", "Clip", null, null, "5000");
        put("Movies/song.mp3", "Song", "Ann", "S", "1000");
        Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Registers a 4 by 4 frame at time 1 for the clip, so the row has a thumbnail bitmap to
        // show.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(clip.getAbsolutePath()), 1, frame);
        DrawerAndFragmentActivity a = DrawerTest.start().get();
        DrawerTest.pick(a, "DRAWER_ALL_VIDEOS");
        RecyclerView rv = rows(a, R.id.rvAllVideos, 1);
        assertEquals("Clip", text(rv.getChildAt(0), R.id.tvTitle));
        // 5000 ms is shown as 0:05.
        assertEquals("0:05", text(rv.getChildAt(0), R.id.tvDuration));
        ImageView thumbnail = rv.getChildAt(0).findViewById(R.id.ivThumbnail);
        assertTrue(((BitmapDrawable) thumbnail.getDrawable()).getBitmap() != null);
        tap(rv, 0);
        Intent i = next(a, VideoPlayerActivity.class);
        assertEquals(Uri.fromFile(clip), i.getParcelableExtra("uri"));
        assertEquals("Clip", i.getStringExtra("title"));
    }
}
