/*
 * Runs one MediaPlayer on the voice-call stream and drives it from start intents with the actions
 * PLAY, PAUSE, STOP or SEEK. Each valid intent requests audio focus, and the first one creates the
 * player from its "filePath" string or its "uri" extra. Playback changes start or halt a Runnable
 * on Handler h that broadcasts the position locally every 400 ms. shouldContinueReporting is the
 * shared switch: the runnable reposts only while it is true, and play, pause, stop, completion and
 * focus changes set it. onDestroy stops the reports, gives up focus and releases the player.
 */
package com.veldelor.stealthaudioplayer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

public class MyService extends Service {

    public static final String ACTION_PAUSE = "PAUSE";
    public static final String ACTION_PLAY = "PLAY";
    public static final String ACTION_STOP_SERVICE ="STOP_SERVICE";
    public static final String ACTION_STOP = "STOP";
    public static final String ACTION_SEEK = "SEEK";
    MediaPlayer mMediaPlayer = null;
    Runnable r;
    boolean shouldContinueReporting = true;
    /**
     * Created when the service is constructed on the main thread, so the runnable runs there
     * alongside the player and focus callbacks.
     */
    final Handler h = new Handler();
    /**
     * Broadcast action of the position reports.
     */
    public static final String SERVICE_TO_ACTIVITY_RESULT = "com.veldelor.stealthaudioplayer.MyService.REQUEST_PROCESSED";
    public static final String SERVICE_TO_ACTIVITY_MESSAGE = "com.veldelor.stealthaudioplayer.MyService.MESSAGE";
    LocalBroadcastManager broadcaster;
    MediaPlayer mp;
    AudioManager am;
    /**
     * Last position read. It is kept when getCurrentPosition throws, so that report repeats the
     * previous value.
     */
    int currentPosition=0;
    /**
     * Sum of the report intervals in ms, grown by 400 per report rather than measured from the
     * player.
     */
    int totalTimePlayed=0;
    /**
     * Set when a focus loss paused audio that was playing, so a later gain may resume it. Explicit
     * PAUSE and STOP clear it, so a gain never restarts audio the user stopped.
     */
    boolean pausedByFocusLoss = false;

    @Override
    public void onCreate() {
        super.onCreate();
        if(mp!=null){
            mp.stop();
            mp.reset();
        }
        broadcaster = LocalBroadcastManager.getInstance(this);
        am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without extras or an action, including a null restart intent, stops the
        // service.
        if(intent!=null && intent.getExtras()!=null && intent.getAction()!=null){
            // periodically broadcasts the playback position while reporting is enabled; made once,
            // so that removing it reaches the chain that is already running
            if (r == null) r = new Runnable() {
                static final int RUNNABLE_DELAY = 400;

                @Override
                public void run() {

                    // A new intent for every run; receivers read "elapsedTime" and
                    // "totalTimePlayed".
                    Intent intentToReturn = new Intent(SERVICE_TO_ACTIVITY_RESULT);
                    try {
                        // If the player rejects the query in its current state, the exception is
                        // swallowed and the last position is reported again.
                        currentPosition= mp.getCurrentPosition();
                    }
                    catch(IllegalStateException e){
                    }
                    intentToReturn.putExtra("elapsedTime", currentPosition);
                    intentToReturn.putExtra("totalTimePlayed", totalTimePlayed);
                    Log.v("reporting", ""+currentPosition);
                    broadcaster.sendBroadcast(intentToReturn);

                    // It is added after sending, so each broadcast carries the total from before
                    // its own tick; for example, the 11th report says 4000.
                    totalTimePlayed+=RUNNABLE_DELAY;

                    // Once the flag is false, the chain ends after this report; PLAY, SEEK or a
                    // focus gain posts it again.
                    if (shouldContinueReporting) {
                        h.postDelayed(this, RUNNABLE_DELAY);
                    }

                }
            };

            Uri u;
            // A "filePath" string takes precedence over a "uri" parcelable.
            String filePath = intent.getStringExtra("filePath");
            if (filePath != null) {
                u = Uri.parse(filePath);
            } else {
                u = intent.getParcelableExtra("uri");
            }

            // Focus is requested on every valid intent with the same listener, which onDestroy
            // gives up.
            am.requestAudioFocus(afChangeListener,AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);

            // The player is built only once per service instance, unless its file failed to load.
            // Later intents reuse it with the first file, whatever path they carry.
            if(mp==null) {
                mp = new MediaPlayer();
                mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                mp.setLooping(false);
                try {
                    mp.setDataSource(this,u);
                    // Synchronous prepare. The completion listener then ends reporting when the
                    // track finishes, without moving the position.
                    mp.prepare();
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            shouldContinueReporting = false;
                        }
                    });
                } catch (IOException|SecurityException e) {
                    e.printStackTrace();
                    // An unprepared player cannot play, so it is dropped and a later intent loads
                    // the file again.
                    mp.release();
                    mp = null;
                    stopSelf();
                    return START_NOT_STICKY;
                }
            }
            // The action is non-null here, because the check at the top requires it.
            switch (intent.getAction()) {
                case ACTION_PLAY:
                    mp.start();
                    shouldContinueReporting = true;
                    // Removing the runnable before posting it keeps a single chain. Two chains
                    // would each report every 400 ms, doubling the broadcasts and the growth of
                    // totalTimePlayed.
                    h.removeCallbacks(r);
                    h.postDelayed(r, 0);
                    break;
                case ACTION_PAUSE:
                    mp.pause();
                    shouldContinueReporting = false;
                    pausedByFocusLoss = false;
                    break;
                case ACTION_STOP:
                    mp.pause();
                    // STOP is a pause plus a rewind, so the player stays prepared and PLAY starts
                    // again from 0.
                    mp.seekTo(0);
                    shouldContinueReporting = false;
                    pausedByFocusLoss = false;
                    break;
                case ACTION_SEEK:
                    Log.v("seek", "pos="+intent.getIntExtra("seekTo",0));
                    mp.seekTo(intent.getIntExtra("seekTo",0));
                    // Restarting the chain sends one report with the new position at once, even
                    // while paused. When reporting is off, that is the only report.
                    h.removeCallbacks(r);
                    h.postDelayed(r, 0);    //the delay is zero so that the runnable should start immediately after current execution of this method
                    break;
                default:
                    break;


            }
        }
        else{
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // A duckable transient loss keeps playing as if focus were gained; every other change
            // pauses playback and stops reporting. Only playback that a loss paused resumes.
            if (focusChange != AudioManager.AUDIOFOCUS_GAIN && focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            Loog.loog("onAudioFocusChange: pausing playback. focusChange="+focusChange);
            // Once set, the flag stays true through repeated losses until a gain resumes playback
            // or PAUSE or STOP clears it. A loss while playing sets it to true, and a second loss
            // while paused leaves it true.
            pausedByFocusLoss = pausedByFocusLoss || mp.isPlaying();
            mp.pause();
                shouldContinueReporting = false;
            }
            else if (pausedByFocusLoss || mp.isPlaying()) {
                pausedByFocusLoss = false;
                Loog.loog("onAudioFocusChange: resuming playback. focusChange="+focusChange);
                mp.start();
                shouldContinueReporting = true;
                h.removeCallbacks(r);
                h.postDelayed(r,0);
            }
        }
    };

    /**
     * Builds a 400 ms reporting runnable like the one in onStartCommand, but without
     * totalTimePlayed, and stores it in r.
     */
    private void startReportingProgress() {
        r = new Runnable() {
            @Override
            public void run() {
                Intent intentToReturn = new Intent(SERVICE_TO_ACTIVITY_RESULT);
                try {
                    currentPosition=mp.getCurrentPosition();
                }
                catch(IllegalStateException e){
                }
                intentToReturn.putExtra("elapsedTime", currentPosition);
                Log.v("reporting", ""+currentPosition);
                broadcaster.sendBroadcast(intentToReturn);
                if (shouldContinueReporting) {
                    h.postDelayed(this, 400);
                }
            }
        };
    }


    @Override
    public void onDestroy() {
        // Clearing the flag and removing callbacks together stop a pending chain from reposting
        // after the player is released.
        shouldContinueReporting = false;
        h.removeCallbacks(r);
        am.abandonAudioFocus(afChangeListener);
        if(mp!=null) {
            mp.release();
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A started service only; binding returns no binder.
        return null;
    }
}
