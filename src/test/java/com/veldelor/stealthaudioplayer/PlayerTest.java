/*
 * Tests PlayerActivity and MyService together. The activity reads tags for a file path or takes
 * them from intent extras, sends PLAY, PAUSE, STOP and SEEK intents to the service, and follows
 * the elapsed-time broadcasts the service sends every 400 ms while playing. The service is built
 * separately and handed each intent the activity started, so every command reaches it through
 * onStartCommand. Other tests cover view intents from other apps, an unreadable file, audio focus
 * changes in the service, and the proximity sensor dimming the screen and locking the controls.
 */
package com.veldelor.stealthaudioplayer;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Elapsed times from each service broadcast, in arrival order. A broadcast without the extra
     * would add -1.
     */
    private final List<Integer> reports = new ArrayList<>();
    private File song;
    private String path;

    /**
     * Grants storage read and writes an 8-byte song.mp3. It registers tags and a 10000 ms media
     * info under both the plain path and the file Uri string, since the service is given either
     * form. New players are forced onto the music stream so the service's switch to voice call can
     * be seen. A local receiver records every elapsedTime report.
     */
    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        song = new File(Environment.getExternalStorageDirectory(), "song.mp3");
        Files.write(song.toPath(), new byte[8]);
        path = song.getAbsolutePath();
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Disc");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(song).toString()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // new players start on the music stream (the shadow's default is the voice-call one)
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer mp, ShadowMediaPlayer shadow) {
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
        });
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent.getIntExtra("elapsedTime", -1));
            }
        }, new IntentFilter("com.veldelor.stealthaudioplayer.MyService.REQUEST_PROCESSED"));
    }

    private PlayerActivity start(Intent intent) {
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    /**
     * Advances the main looper clock by ms and runs every delayed message that falls due in that
     * time, such as the service's 400 ms reports.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Title, artist, album and total duration as they are displayed.
     */
    private static List<String> shown(PlayerActivity a) {
        return Arrays.asList(a.tvTitle.getText().toString(), a.tvArtist.getText().toString(),
                a.tvAlbum.getText().toString(), a.tvTotalProgress.getText().toString());
    }

    /** The next intent the activity sent to MyService, checked for action and source, and handed to it. */
    private Intent send(PlayerActivity a, MyService s, String action) {
        Intent i = shadowOf(a).getNextStartedService();
        assertEquals(MyService.class.getName(), i.getComponent().getClassName());
        assertEquals(action, i.getAction());
        assertEquals(path, i.getStringExtra("filePath"));
        // With a service, delivers the intent as a new start id and drains the looper. With null,
        // it only checks the intent.
        if (s != null) {
            s.onStartCommand(i, 0, 2);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return i;
    }

    @Test
    public void playerDrivesMyServiceAndFollowsItsReports() {
        PlayerActivity a = start(new Intent(app, PlayerActivity.class).putExtra("filePath", path));
        // 10000 ms is shown as 0:10 and becomes the seek bar maximum.
        assertEquals(Arrays.asList("Song", "Singer", "Disc", "0:10"), shown(a));
        assertEquals(10000, a.sbPlayer.getMax());

        // The service is built from the PLAY the activity started, and startCommand makes it play.
        MyService s = Robolectric.buildService(MyService.class, send(a, null, "PLAY")).create().startCommand(0, 1).get();
        MediaPlayer mp = s.mp;
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(mp).getTheAudioStreamType());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
        // Reports arrive at 0, 400, 800 and 1200 ms, one at start and one every 400 ms after. 1200
        // ms is shown as 0:01 because the seconds are truncated.
        idleFor(1200);
        assertEquals(Arrays.asList(0, 400, 800, 1200), reports);
        assertEquals("0:01", a.tvDoneProgress.getText().toString());
        assertEquals(1200, a.sbPlayer.getProgress());

        a.ivPause.performClick();
        send(a, s, "PAUSE");
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mp).getState());
        // Idling 400 ms and then clearing lets any report already due run first. The following
        // 2000 ms must then bring no reports, showing the chain has stopped.
        idleFor(400);
        reports.clear();
        idleFor(2000);
        assertEquals(0, reports.size());

        a.ivPlay.performClick();
        send(a, s, "PLAY");
        idleFor(400);
        // After resuming, 400 ms gives two reports 400 ms apart, one at once and one on the next
        // tick.
        assertEquals(2, reports.size());
        assertEquals(400, reports.get(1) - reports.get(0));

        a.ivStop.performClick();
        send(a, s, "STOP");
        // STOP leaves the player paused at position 0 rather than released.
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mp).getState());
        assertEquals(0, mp.getCurrentPosition());
        idleFor(400);
        reports.clear();
        idleFor(2000);
        assertEquals(0, reports.size());

        // Setting the progress and then calling onStopTrackingTouch acts like the end of a drag.
        // The activity sends SEEK with seekTo 3000, and the service reports 3000 exactly once.
        a.sbPlayer.setProgress(3000);
        shadowOf(a.sbPlayer).getOnSeekBarChangeListener().onStopTrackingTouch(a.sbPlayer);
        assertEquals(3000, send(a, s, "SEEK").getIntExtra("seekTo", 0));
        assertEquals(Arrays.asList(3000), reports);
        assertEquals("0:03", a.tvDoneProgress.getText().toString());

        // Pressing back stops the service.
        a.onBackPressed();
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void listIntentWithUriShowsItsExtrasAndPlaysThatUri() {
        Uri uri = Uri.fromFile(song);
        // With a uri extra, the activity shows the given extras instead of reading tags, and 61000
        // ms is shown as 1:01.
        PlayerActivity a = start(new Intent(app, PlayerActivity.class).putExtra("uri", uri).putExtra("title", "T")
                .putExtra("artist", "A").putExtra("album", "B").putExtra("duration", "61000"));
        assertEquals(Arrays.asList("T", "A", "B", "1:01"), shown(a));

        Intent play = shadowOf(a).getNextStartedService();
        assertEquals("PLAY", play.getAction());
        assertEquals(uri, play.getParcelableExtra("uri"));
        MyService s = Robolectric.buildService(MyService.class, play).create().startCommand(0, 1).get();
        // The service plays the Uri's string form, which is why setUp registered media info under
        // it too.
        assertEquals(DataSource.toDataSource(uri.toString()), shadowOf(s.mp).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(s.mp).getState());
    }

    @Test
    public void unreadableFileFinishesViewIntentPlaysAndServiceWithoutExtrasStops() {
        // Only create is run. A path that does not exist gives a toast, finishes the activity and
        // starts no service.
        PlayerActivity bad = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class).putExtra("filePath", path + ".gone")).create().get();
        assertEquals("File cannot be read", ShadowToast.getTextOfLatestToast());
        assertTrue(bad.isFinishing());
        assertNull(shadowOf(bad).getNextStartedService());

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(song), "audio/mpeg");
        // Resolves which activity the manifest sends an audio/mpeg view intent to.
        ResolveInfo found = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(PlayerActivity.class.getName(), found.activityInfo.name);
        // A file Uri view intent becomes a PLAY that carries the file's path.
        send(start(view.setClassName(app, found.activityInfo.name)), null, "PLAY");
        // another app's content:// Uri is played as that Uri, not read as a path
        Uri content = Uri.parse("content://media/external/audio/media/42");
        Intent contentView = new Intent(Intent.ACTION_VIEW).setDataAndType(content, "audio/mpeg");
        assertEquals(PlayerActivity.class.getName(), app.getPackageManager().resolveActivity(contentView, 0).activityInfo.name);
        Intent play = shadowOf(start(contentView.setClassName(app, PlayerActivity.class.getName()))).getNextStartedService();
        assertEquals(content, play.getParcelableExtra("uri"));
        // A video type on the same content Uri resolves to VideoPlayerActivity instead.
        assertEquals(VideoPlayerActivity.class.getName(), app.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW).setDataAndType(content, "video/mp4"), 0).activityInfo.name);

        // A PLAY with neither a path nor a uri makes the service stop itself.
        MyService s = Robolectric.buildService(MyService.class, new Intent(app, MyService.class).setAction("PLAY"))
                .create().startCommand(0, 1).get();
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void serviceKeepsOneReportingChainResumesOnlyWhatAFocusLossPausedAndDropsABadFile() throws Exception {
        // The service is driven directly here, without an activity.
        Intent play = new Intent(app, MyService.class).setAction("PLAY").putExtra("filePath", path);
        MyService s = Robolectric.buildService(MyService.class, play).create().startCommand(0, 1).get();
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // another PLAY, a SEEK or a duck while reporting goes on: still one report every 400 ms
        Runnable[] whileReporting = {() -> s.onStartCommand(new Intent(play), 0, 2),
                () -> s.onStartCommand(new Intent(play).setAction("SEEK").putExtra("seekTo", 1000), 0, 3),
                () -> focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)};
        // After each change, 400 ms is drained and the list cleared. The next 2000 ms must then
        // give exactly 5 reports, since 2000 / 400 = 5, and a second report chain would push the
        // count above 5.
        for (Runnable change : whileReporting) {
            change.run();
            idleFor(400);
            reports.clear();
            idleFor(2000);
            assertEquals(5, reports.size());
        }

        // A transient loss pauses the player, and regaining focus starts it again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(s.mp).getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(s.mp).getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A PAUSE sent after a focus-driven pause means that neither a later gain nor a duck may
        // restart playback.
        s.onStartCommand(new Intent(play).setAction("PAUSE"), 0, 4);
        for (int change : new int[] {AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK}) {
            focus.onAudioFocusChange(change);
            assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(s.mp).getState());
        }

        // The .bad path is set to throw when opened. The service leaves mp null and stops itself.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path + ".bad"), new IOException("cannot open"));
        MyService bad = Robolectric.buildService(MyService.class, new Intent(play).putExtra("filePath", path + ".bad"))
                .create().startCommand(0, 1).get();
        assertNull(bad.mp);
        assertTrue(shadowOf(bad).isStoppedBySelf());
    }

    @Test
    public void nearProximityDarkensAndLocksControlsFarRestores() {
        // A proximity sensor with a maximum range of 5 is added to the sensor manager before the
        // activity starts.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(proximity);
        PlayerActivity a = start(new Intent(app, PlayerActivity.class).putExtra("filePath", path));
        for (float cm : new float[] {0f, 5f}) {
            shadowOf((SensorManager) a.getSystemService(Context.SENSOR_SERVICE))
                    .sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {cm}).build());
            // A reading of 0 counts as near: brightness becomes 0.005 and the play button and seek
            // bar are disabled. A reading equal to the maximum range counts as far: brightness
            // returns to -1 and the controls are enabled again.
            boolean far = cm == 5f;
            assertEquals(far ? -1f : 0.005f, a.getWindow().getAttributes().screenBrightness, 0f);
            assertEquals(far, a.ivPlay.isEnabled());
            assertEquals(far, a.sbPlayer.isEnabled());
        }
    }
}
