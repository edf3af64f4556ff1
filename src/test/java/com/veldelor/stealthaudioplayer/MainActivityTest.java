/*
 * Tests MainActivity, which lists the .mp3 files at the external storage root in two parallel
 * lists, names and absolute paths, and plays a tapped row through MediaPlayer on the voice-call
 * stream. It also checks a button that routes audio to the earpiece on every focus change and
 * gives the routing back when the screen is destroyed, plus a button that shows a toast. A further
 * test covers splitFile, which cuts a file into numbered one-megabyte parts. start builds the
 * activity and waits for the list adapter, and write creates a root file and registers it with the
 * shadow player.
 */
package com.veldelor.stealthaudioplayer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final File root = Environment.getExternalStorageDirectory();
    /**
     * Kept so tests can pause, stop and destroy the same activity later.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        MainActivity m = controller.get();
        // Polls up to 100 times, 30 ms apart, idling the main looper each time, until lvSomething
        // has an adapter.
        for (int i = 0; i < 100 && m.lvSomething.getAdapter() == null; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return m;
    }

    private File write(String name, byte[] bytes) throws Exception {
        File f = new File(root, name);
        Files.write(f.toPath(), bytes);
        // Registers a 5000 ms media info for the path so the shadow MediaPlayer recognizes this
        // source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        return f;
    }

    /**
     * The player must have been switched to the voice-call stream, be started, and have the file's
     * path as its data source.
     */
    private static void assertPlays(MediaPlayer mp, File f) {
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(mp).getTheAudioStreamType());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
        assertEquals(DataSource.toDataSource(f.getAbsolutePath()), shadowOf(mp).getDataSource());
    }

    @Test
    public void listsTheMp3FilesAtTheRootAndPlaysATappedRowOnTheVoiceCallStream() throws Exception {
        File a = write("a.mp3", new byte[8]);
        File b = write("b.mp3", new byte[8]);
        write("c.txt", new byte[8]);
        File bad = write("bad.mp3", new byte[8]);
        // bad.mp3 is set to throw an IOException when it is opened.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad.getAbsolutePath()), new IOException("cannot open"));
        // new players start on the music stream (the shadow's default is the voice-call one)
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer mp, ShadowMediaPlayer shadow) {
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
        });
        MainActivity m = start();

        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog from loading must be dismissed once the lists are filled.
        assertFalse(dialog.isShowing());
        List<String> rows = new ArrayList<>();
        // Each row pairs the name from lvSomething with the path at the same position in
        // lvSomething2. Sorting removes any dependence on the listing order, and c.txt must not
        // appear.
        for (int i = 0; i < m.lvSomething.getCount(); i++) {
            rows.add(m.lvSomething.getItemAtPosition(i) + " " + m.lvSomething2.getItemAtPosition(i));
        }
        Collections.sort(rows);
        assertEquals(Arrays.asList("a.mp3 " + a.getAbsolutePath(), "b.mp3 " + b.getAbsolutePath(),
                "bad.mp3 " + bad.getAbsolutePath()), rows);
        assertEquals(3, m.lvSomething2.getCount());

        // Positions come from mp3List because the listing order is not fixed.
        int rowOfB = m.mp3List.indexOf("b.mp3");
        m.lvSomething.performItemClick(null, rowOfB, rowOfB);
        // Keeps both players from the first tap so the second tap can be checked for releasing
        // them.
        MediaPlayer first = m.mp;
        MediaPlayer firstSpare = m.playing;
        assertPlays(first, b);
        // a tap on the path list plays its row and releases the players before
        int rowOfA = m.mp3List.indexOf("a.mp3");
        m.lvSomething2.performItemClick(null, rowOfA, rowOfA);
        // END is the state the shadow reports after a player has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(firstSpare).getState());
        assertPlays(m.mp, a);
        // a file that cannot be opened plays nothing
        int rowOfBad = m.mp3List.indexOf("bad.mp3");
        m.lvSomething.performItemClick(null, rowOfBad, rowOfBad);
        // After the failed open, the mp field is left null.
        assertNull(m.mp);
        controller.pause();
    }

    @Test
    public void bUniversalRoutesToTheEarpieceAgainOnEveryFocusChangeAndBSomethingToasts() throws Exception {
        MainActivity m = start();
        AudioManager am = (AudioManager) m.getSystemService(Context.AUDIO_SERVICE);
        // Speakerphone is turned on first so the click can be seen turning it off.
        am.setSpeakerphoneOn(true);
        m.bUniversal.performClick();
        // Communication mode with the speakerphone off is the earpiece routing.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertFalse(am.isSpeakerphoneOn());

        // Resets the routing by hand, then calls the focus listener the click registered. A
        // transient loss must restore the earpiece routing.
        am.setMode(AudioManager.MODE_NORMAL);
        am.setSpeakerphoneOn(true);
        AudioManager.OnAudioFocusChangeListener first = shadowOf(am).getLastAudioFocusRequest().listener;
        first.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
        // a second press replaces the first listener; leaving the screen gives the routing back
        m.bUniversal.performClick();
        // A second click abandons focus for the first listener before requesting focus with a new
        // one.
        assertEquals(first, shadowOf(am).getLastAbandonedAudioFocusListener());
        AudioManager.OnAudioFocusChangeListener second = shadowOf(am).getLastAudioFocusRequest().listener;
        // Destroying the screen abandons the latest listener and restores normal mode.
        controller.pause().stop().destroy();
        assertEquals(second, shadowOf(am).getLastAbandonedAudioFocusListener());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());

        m.bSomething.performClick();
        assertEquals("clicked", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void splitFileWritesOneMegabytePartsThatJoinToTheOriginal() throws Exception {
        MainActivity m = start();
        // 2.5 MB of data, which is two full 1 MB parts plus a 512 KB remainder. Seed 7 makes the
        // bytes the same on every run.
        byte[] data = new byte[2 * 1024 * 1024 + 512 * 1024];
        new Random(7).nextBytes(data);
        File f = write("big.bin", data);
        m.splitFile(f);

        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        int[] sizes = {1024 * 1024, 1024 * 1024, 512 * 1024};
        for (int i = 0; i < sizes.length; i++) {
            // Parts are named after the original file with a three-digit suffix starting at .001.
            byte[] part = Files.readAllBytes(new File(root, "big.bin.00" + (i + 1)).toPath());
            assertEquals(sizes[i], part.length);
            joined.write(part);
        }
        // There is no fourth part, the parts joined in order equal the original, and the original
        // file is kept.
        assertFalse(new File(root, "big.bin.004").exists());
        assertArrayEquals(data, joined.toByteArray());
        assertTrue(f.exists());
    }
}
