package com.veldelor.stealthaudioplayer;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static ShadowMediaPlayer.State state(MediaPlayer mp) {
        return shadowOf(mp).getState();
    }

    private static ActivityController<VideoPlayerActivity> c;

    /** The player for a fresh 5 s video, bound to the MyVideoService started from its own intent. */
    private static VideoPlayerActivity startBound(String durationExtra) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File f = new File(Environment.getExternalStorageDirectory(), "v.mp4");
        Files.write(f.toPath(), new byte[8]);
        DataSource source = DataSource.toDataSource(f.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(5000, 0));

        c = Robolectric.buildActivity(VideoPlayerActivity.class, new Intent(app, VideoPlayerActivity.class)
                .putExtra("filePath", f.getAbsolutePath()).putExtra("duration", durationExtra)).create();
        VideoPlayerActivity a = c.get();
        Intent started = shadowOf(a).getNextStartedService();
        assertEquals("PLAY", started.getAction());
        MyVideoService s = Robolectric.buildService(MyVideoService.class, started).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyVideoService.class), s.onBind(started));
        c.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.mBound);
        assertEquals(source, shadowOf(s.getMediaPlayer()).getDataSource());
        return a;
    }

    @Test
    public void boundPlayerShowsOnANewSurfaceFollowsTheControlsAndFillsTheBarAtTheEnd() throws Exception {
        VideoPlayerActivity a = startBound(null);
        MediaPlayer mp = a.mService.getMediaPlayer();
        // one update chain, every 200 ms, from the start and after a play while playing
        int ticked = a.totalTimePlayed;
        idleFor(1000);
        a.ivPlay.performClick();
        idleFor(1000);
        assertEquals(ticked + 2200, a.totalTimePlayed);

        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) a.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        assertTrue(holder.getCallbacks().contains(a.surfaceHolderCallback));
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceDestroyed(holder);
        }
        assertNull(ReflectionHelpers.getField(mp, "mSurfaceHolder"));
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(holder, ReflectionHelpers.getField(mp, "mSurfaceHolder"));

        assertEquals(ShadowMediaPlayer.State.STARTED, state(mp));
        a.ivPause.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, state(mp));
        a.ivPlay.performClick();
        idleFor(1000);
        assertEquals(ShadowMediaPlayer.State.STARTED, state(mp));
        assertEquals(mp.getCurrentPosition(), a.sbPlayer.getProgress());
        a.ivStop.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, state(mp));
        assertEquals(0, mp.getCurrentPosition());

        a.sbPlayer.setProgress(3000);
        shadowOf(a.sbPlayer).getOnSeekBarChangeListener().onStopTrackingTouch(a.sbPlayer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, mp.getCurrentPosition());

        a.ivPlay.performClick();
        idleFor(2500);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, state(mp));
        assertEquals(5000, a.sbPlayer.getProgress());
        assertEquals("0:05", a.tvDoneProgress.getText().toString());
    }

    @Test
    // instrumenting the app makes its System.currentTimeMillis() follow the main looper's clock
    @Config(qualifiers = "land", instrumentedPackages = "com.veldelor.stealthaudioplayer")
    public void landscapeControlsHideWhilePlayingAndATapShowsThem() throws Exception {
        VideoPlayerActivity a = startBound(null);
        assertEquals(View.VISIBLE, a.llControlsLandscape.getVisibility());
        idleFor(1000);
        assertEquals(View.VISIBLE, a.llControlsLandscape.getVisibility());
        idleFor(800);
        assertTrue(a.mService.getMediaPlayer().isPlaying());
        assertEquals(View.GONE, a.llControlsLandscape.getVisibility());
        a.findViewById(R.id.surfaceViewParent).performClick();
        assertEquals(View.VISIBLE, a.llControlsLandscape.getVisibility());
        // paused, the controls stay until the activity is destroyed, and then nothing is left to run
        a.ivPause.performClick();
        idleFor(3000);
        assertEquals(View.VISIBLE, a.llControlsLandscape.getVisibility());
        c.pause().stop().destroy();
        idleFor(1000);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aDurationThatIsNoNumberLeavesTheBarEmptyAtTheEndAndAContentUriPlaysAsThatUri() throws Exception {
        VideoPlayerActivity a = startBound("unknown");
        idleFor(5500);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, state(a.mService.getMediaPlayer()));
        assertEquals(0, a.sbPlayer.getProgress());

        Uri content = Uri.parse("content://media/external/video/media/7");
        shadowOf(a).clearStartedServices();
        VideoPlayerActivity v = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, content, a, VideoPlayerActivity.class)).create().get();
        assertEquals(content, shadowOf(v).getNextStartedService().getParcelableExtra("uri"));
    }

    @Test
    public void serviceKeepsOneLoopResumesOnlyWhatAFocusLossPausedAndDropsABadSource() throws Exception {
        VideoPlayerActivity a = startBound(null);
        MyVideoService s = a.mService;
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) a.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        Intent seek = new Intent(a, MyVideoService.class).setAction("SEEK").putExtra("filePath", "v.mp4");
        // a SEEK starts the loop; a start and a SEEK, or a duck, while it runs: still one tick every 400 ms
        Runnable[] whileLooping = {() -> s.onStartCommand(seek, 0, 2),
                () -> {
                    s.onStartCommand(new Intent(seek).setAction("PLAY"), 0, 3);
                    s.onStartCommand(seek, 0, 4);
                },
                () -> focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)};
        for (Runnable change : whileLooping) {
            change.run();
            idleFor(400);
            int ticked = s.totalTimePlayed;
            idleFor(2000);
            assertEquals(ticked + 2000, s.totalTimePlayed);
        }

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(ShadowMediaPlayer.State.PAUSED, state(s.getMediaPlayer()));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(ShadowMediaPlayer.State.STARTED, state(s.getMediaPlayer()));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        a.ivPause.performClick();
        for (int change : new int[] {AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK}) {
            focus.onAudioFocusChange(change);
            assertEquals(ShadowMediaPlayer.State.PAUSED, state(s.getMediaPlayer()));
        }

        ShadowMediaPlayer.addException(DataSource.toDataSource("bad.mp4"), new IOException("cannot open"));
        MyVideoService bad = Robolectric.buildService(MyVideoService.class, new Intent(seek).setAction("PLAY")
                .putExtra("filePath", "bad.mp4")).create().startCommand(0, 1).get();
        assertNull(bad.getMediaPlayer());
        assertTrue(shadowOf(bad).isStoppedBySelf());
    }
}
