/*
 * Plays one audio source on the voice-call stream and reports its position through local
 * broadcasts. Start intents carry a "filePath" string or a "uri" extra and an optional PLAY,
 * PAUSE, STOP or SEEK action. The first such intent builds and synchronously prepares a
 * MediaPlayer, and later ones act on that player. A Runnable on the Handler broadcasts
 * SERVICE_TO_ACTIVITY_RESULT with "elapsedTime" and "totalTimePlayed" every 400 ms, re-posting
 * itself while shouldContinueReporting is true; a seek or a focus gain posts it. Bound clients
 * reach the same player through LocalBinder, and onDestroy stops the loop, gives up focus and
 * releases the player.
 */
package com.veldelor.stealthaudioplayer;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

public class MyVideoService extends Service {


    MediaPlayer mMediaPlayer = null;
    /**
     * Bound to the thread that creates the service, so progress ticks run on that thread.
     */
    final Handler h = new Handler();
    Runnable r;
    /**
     * Cleared by pause, stop, completion and focus loss; the loop checks it only after
     * broadcasting, so one last report still goes out.
     */
    boolean shouldContinueReporting = true;
    LocalBroadcastManager broadcaster;
    /**
     * Keeps the last position read, so a tick whose read throws IllegalStateException reports the
     * previous value.
     */
    int currentPosition = 0;
    int totalTimePlayed = 0;
    /**
     * True only when a focus loss paused a player that was playing; user pause and stop clear it
     * so a later gain does not resume.
     */
    boolean pausedByFocusLoss = false;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Hands back the service object itself, so callers must live in the same process.
     */
    public class LocalBinder extends Binder {
        MyVideoService getService() {
            return MyVideoService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        return mBinder;

    }

    /**
     * mp stays null until onStartCommand gets an intent with extras whose source loads, so these
     * accessors need that to have happened first.
     */
    public MediaPlayer getMediaPlayer ( ) {

        return mp;
    }

    public int getCurrentPosition () {

        return mp.getCurrentPosition();
    }

    public void play ( ) {

        mp.start();
    }

    public void pause ( ) {

        mp.pause();
        pausedByFocusLoss = false;
    }

    /**
     * Pausing and seeking to 0, rather than calling MediaPlayer.stop, leaves the player prepared,
     * so play can restart it without a new prepare.
     */
    public void stop ( ) {

        mp.pause();
        mp.seekTo(0);
        pausedByFocusLoss = false;
    }

    /**
     * Unlike the SEEK action, this does not re-post the reporting loop.
     */
    public void seekTo ( int progress ) {
        Log.v("seek", "pos=" + progress);
        mp.seekTo(progress);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if ( mp != null ) {
            mp.stop();
            mp.reset();
        }

        broadcaster = LocalBroadcastManager.getInstance(this);
        // Fetched once here; onStartCommand and onDestroy both use this instance.
        am =(AudioManager) getSystemService(AUDIO_SERVICE);
    }

    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Ducking is treated like a gain: playback keeps going. Any other loss pauses it and
            // ends the reporting loop. Only playback that a loss paused resumes.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                    || focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // r is created in onStartCommand before focus is first requested, so it is set
                // here; removing it before posting keeps a single copy queued.
                if (pausedByFocusLoss || mp.isPlaying()) {
                    pausedByFocusLoss = false;
                    Loog.loog("onAudioFocusChange: resuming playback. focusChange=" + focusChange);
                    mp.start();
                    shouldContinueReporting = true;
                    h.removeCallbacks(r);
                    h.postDelayed(r, 0);
                }
            }
            else {
                // Pause playback
                Loog.loog("onAudioFocusChange: pausing playback. focusChange=" + focusChange);
                // Stays true across repeated losses, e.g. a transient loss followed by a permanent
                // one while paused.
                pausedByFocusLoss = pausedByFocusLoss || mp.isPlaying();
                mp.pause();
                shouldContinueReporting = false;
            }
        }
    };


    public static final String SERVICE_TO_ACTIVITY_RESULT = "com.veldelor.stealthaudioplayer.MyService.REQUEST_PROCESSED";
    public static final String SERVICE_TO_ACTIVITY_MESSAGE = "com.veldelor.stealthaudioplayer.MyService.MESSAGE";

    public static final String ACTION_PLAY = "PLAY";
    public static final String ACTION_PAUSE = "PAUSE";
    public static final String ACTION_STOP = "STOP";
    public static final String ACTION_STOP_SERVICE = "STOP_SERVICE";
    public static final String ACTION_SEEK = "SEEK";

    AudioManager am;
    MediaPlayer mp;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // An intent without extras stops the service instead.
        if ( intent != null && intent.getExtras() != null ) {

            // Made once, so that removing it reaches the loop that is already running.
            if (r == null) r = new Runnable() {

                // Allowed as a static member of the anonymous class because it is a compile-time
                // constant.
                static final int RUNNABLE_DELAY = 400;

                @Override
                public void run() {

                    Intent intentToReturn = new Intent(SERVICE_TO_ACTIVITY_RESULT);

                    try {
                        currentPosition = mp.getCurrentPosition();
                    } catch (IllegalStateException ise) {

                    }

                    intentToReturn.putExtra("elapsedTime", currentPosition);
                    intentToReturn.putExtra("totalTimePlayed", totalTimePlayed);

                    Log.v("reporting", "" + currentPosition);

                    broadcaster.sendBroadcast(intentToReturn);

                    // Counts ticks, not real playback: 10 ticks add 4000 ms.
                    totalTimePlayed += RUNNABLE_DELAY;

                    // Once the flag is false the loop ends, and only a new post from a seek or a
                    // focus gain restarts it.
                    if (shouldContinueReporting)
                        h.postDelayed(this, RUNNABLE_DELAY);

                }
            };


            // A non-null filePath wins over the "uri" extra.
            String filePath = intent.getStringExtra("filePath");
            Uri u;
            if (filePath != null) {
                u = Uri.parse(filePath);
            } else {
                u = intent.getParcelableExtra("uri");
            }

            // Requested on every start intent with extras, before the source is loaded.
            am.requestAudioFocus(afChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);

            // Only the first intent's source is loaded, unless it failed to load. Later intents
            // reuse the existing player and ignore a new filePath or uri.
            if (mp == null) {
                mp = new MediaPlayer();
                // MediaPlayer needs the stream type set before prepare for it to take effect.
                mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                mp.setLooping(false);
                try {
                    mp.setDataSource(this, u);

                    // Blocks the calling thread until the source is ready.
                    mp.prepare();
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            // The loop sends one more report, then stops.
                            shouldContinueReporting = false;
                        }
                    });
                } catch (IOException | SecurityException e) {
                    e.printStackTrace();
                    // An unprepared player cannot play, so it is dropped and a later intent loads
                    // the source again.
                    mp.release();
                    mp = null;
                    // Returns at once, so any action on the failing intent is skipped.
                    stopSelf();
                    return START_NOT_STICKY;
                }
            }
            // An intent with no action only loads the source.
            if (intent.getAction() != null) {

                switch (intent.getAction()) {
                    case ACTION_PLAY:
                        play();
                        break;
                    case ACTION_PAUSE:
                        pause();
                        shouldContinueReporting = false;
                        break;
                    case ACTION_STOP:
                        stop();
                        shouldContinueReporting = false;
                        break;
                    case ACTION_SEEK:
                        Log.v("seek", "pos=" + intent.getIntExtra("seekTo", 0));
                        // A missing "seekTo" extra seeks to 0; re-posting r at once broadcasts the
                        // new position instead of waiting for the next tick.
                        mp.seekTo(intent.getIntExtra("seekTo", 0));
                        h.removeCallbacks(r);
                        h.postDelayed(r, 0);
                        break;
                }
            }

        } else {
            stopSelf();
        }

        return START_NOT_STICKY;
    }

    private void startReportingProgress(){

        r = new Runnable() {

            @Override
            public void run() {

                Intent intentToReturn = new Intent(SERVICE_TO_ACTIVITY_RESULT);

                try {
                    currentPosition = mp.getCurrentPosition();
                } catch (IllegalStateException ise) { }

                intentToReturn.putExtra("elapsedTime", currentPosition);

                Log.v("reporting", "" + currentPosition);

                broadcaster.sendBroadcast(intentToReturn);
                if ( shouldContinueReporting )
                    h.postDelayed(this,400);
            }

        };
    }


    @Override
    public void onDestroy() {
        shouldContinueReporting = false;
        // Removing queued ticks before release keeps a pending tick from reading a released
        // player.
        h.removeCallbacks(r);
        am.abandonAudioFocus(afChangeListener);
        if ( mp != null ) {
            mp.release();
        }
        super.onDestroy();
    }
}
