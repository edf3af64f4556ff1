/*
 * Plays a video through a bound MyVideoService and shows it on a SurfaceView, with a seek bar,
 * elapsed and total time labels, and Play, Pause and Stop buttons. onCreate works out the source
 * from the intent (VIEW data, or "filePath" / "uri" extras), starts the service with it, and
 * builds the views. onStart binds to the service, and once connected the service's MediaPlayer is
 * given the surface, a size fit and a completion listener. A Handler-driven runnable polls the
 * playback position every 200 ms, while the flags mBound, shouldContinueReporting and
 * preventSeekBarAutoSeeking, shared across callbacks, decide what each tick and click may do. The
 * proximity sensor dims the screen and disables touches when something is near, and in landscape a
 * tap on the video toggles an auto-hiding control bar.
 */
package com.veldelor.stealthaudioplayer;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.perf.metrics.AppStartTrace;

/**
 * Listens to clicks on the three playback buttons and to proximity sensor events; everything that
 * touches playback goes through mService and is skipped while mBound is false.
 */
public class VideoPlayerActivity extends AppCompatActivity implements View.OnClickListener, SensorEventListener {
    /**
     * The selected button is drawn at 1.7 times its size; every other button goes back to 1.0.
     */
    private static final float SIZE_OF_SCALED_BUTTON = 1.7f;
    /**
     * Minimum time in ms since the last touch before the landscape control bar may hide itself.
     */
    static final int hideControlsAfterMs = 1500;
    /**
     * Marker values kept in filePathOrUri to record which kind of source was found; the intent
     * extras themselves use the keys "filePath" and "uri".
     */
    static String URI = "URI";
    static String FILEPATH = "FILEPATH";
    AudioManager am;
    LocalBroadcastManager broadcaster;
    String filePath;
    VideoItem item;
    ImageView ivPause;
    ImageView ivPlay;
    ImageView ivStop;
    LinearLayout llControlsLandscape;
    private FirebaseAnalytics mFirebaseAnalytics;
    private MediaPlayer mMediaPlayer;
    /**
     * Set in onServiceConnected and used only behind an mBound check.
     */
    MyVideoService mService;
    private SurfaceHolder mSurfaceHolder;
    private SurfaceView mSurfaceView;
    Runnable progressRunnable;
    SeekBar sbPlayer;
    private Sensor sensor;
    private SensorManager sensorManager;
    TextView tvAlbum;
    TextView tvArtist;
    TextView tvDoneProgress;
    TextView tvTitle;
    TextView tvTotalProgress;
    /**
     * True while the user drags the seek bar, so neither the progress runnable nor the completion
     * listener moves the thumb under the finger, and the landscape controls stay visible.
     */
    boolean preventSeekBarAutoSeeking = false;
    boolean fileCanBeRead = true;
    /**
     * Stays "null" when the intent is neither a VIEW intent nor has extras, so neither the
     * FILEPATH nor the URI branch ever matches.
     */
    String filePathOrUri = "null";
    /**
     * True while playback is meant to run: the progress runnable reposts itself only while it
     * holds, onCreate adds ACTION_PLAY only when it holds, and restoring state uses it to pick
     * which button is highlighted.
     */
    boolean shouldContinueReporting = true;
    final Handler h = new Handler();
    int currentPosition = 0;
    /**
     * Grows by 200 for each progress tick that runs while bound, and is logged in ms when Back is
     * pressed.
     */
    int totalTimePlayed = 0;
    boolean mBound = false;
    /**
     * Time in ms of the last touch on the controls, written by the seek bar and control listeners
     * and read by the hide loop in hideOrShowControls.
     */
    final long[] touchStartTime = new long[1];
    /**
     * Whether the landscape control bar is showing; hideOrShowControls flips it.
     */
    boolean areControlsVisible = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime(VideoPlayerActivity.class.getName());

        super.onCreate(savedInstanceState);
        // Without storage permission the activity sends the user to LaunchingActivity and returns
        // at once, so none of the setup below runs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Please give permission and then try again", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, LaunchingActivity.class));
            finish();
            return;
        }

        /** get file, see if it can be accessed **/
        fileCanBeRead = getFileAndSeeIfFileCanBeRead();

        // On failure the report carries the path or the Uri depending on which source was found;
        // if neither was found, only the toast appears before finish.
        if (!fileCanBeRead) {
            Toast.makeText(VideoPlayerActivity.this, "File cannot be read", Toast.LENGTH_SHORT).show();
            if (filePathOrUri.equals(FILEPATH)) {
                FirebaseCrash.report(new Throwable("unable to read file in PlayerActivity; filePath:" + item.getFilePath()));
            } else if (filePathOrUri.equals(URI)) {
                FirebaseCrash.report(new Throwable("unable to read file in PlayerActivity; Uri:" + item.getUri()));
            }
            finish();
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }

            //set navigation bar color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Navigation bar color can only be set from API 21 on.
                getWindow().setNavigationBarColor(getResources().getColor(R.color.colorNavBar));
            }

            /** Set the volume control for this activity to control the STREAM_VOICE_CALL stream type **/
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

            /** Sets fullscreen for landscape view **/
            View decorView = getWindow().getDecorView();

            // Landscape hides both system bars in immersive mode; portrait only dims them, with
            // layout flags that keep the content laid out as if the bars were absent, so showing
            // them does not resize the video.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide the nav bar and status bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            } else {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                        // set content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }

            //create Proximity Sensor
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            // If the sensor service is missing, sensor stays null and the listener is not
            // registered here.
            if (sensorManager != null) {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            }

            // Check for proximity sensor
            if (sensor != null) {
                Loog.loog("sensorManager", sensor.getName() + " Found");
                // onResume registers the listener again, and onPause unregisters it.
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);
            } else {
                Loog.loog("sensorManager", "No Proximity Sensor found");
            }

            //create a Broadcaster
            broadcaster = LocalBroadcastManager.getInstance(this);

            //create AudioManager and turn speakerphone off
            am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Together with the voice-call volume stream chosen above, playback sound is kept off
            // the speakerphone.
            am.setSpeakerphoneOn(false);

            /** SET CONTENT VIEW **/
            setContentView(R.layout.video_player_activity);

            //SetupAnalytics
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            //Init controls
            tvTitle = findViewById(R.id.tvTitle);
            tvAlbum = findViewById(R.id.tvAlbum);
            tvArtist = findViewById(R.id.tvArtist);
            tvDoneProgress = findViewById(R.id.tvDoneProgress);
            tvTotalProgress = findViewById(R.id.tvTotalProgress);
            sbPlayer = findViewById(R.id.sbPlayer);

            // For a VIEW intent these values come from VideoItem itself; otherwise they come from
            // the "title", "album" and "duration" extras and may be null.
            tvTitle.setText(item.getTitle());
            tvAlbum.setText(item.getAlbum());
            // Duration is a string in the same unit as the service's position, so the bar's max
            // and progress match: duration "90000" gives max 90000, and a position of 45000 puts
            // the thumb halfway.
            tvTotalProgress.setText(item.getFormattedDuration(item.getDuration()));

            //Fall back to an empty seek bar if the duration is not a number
            try {
                // A null or non-numeric duration makes Integer.valueOf throw
                // NumberFormatException, which leaves a bar with max 0.
                sbPlayer.setMax(Integer.valueOf(item.getDuration()));
            } catch (NumberFormatException nfe) {
                sbPlayer.setMax(0);
            }

            sbPlayer.setProgress(0);

            Log.v("onCreate", "1");

            Log.v("onCreate", "2");

            ivPlay = findViewById(R.id.ivPlay);
            ivPause = findViewById(R.id.ivPause);
            ivStop = findViewById(R.id.ivStop);

            // Play starts highlighted with no animation, since a fresh start asks the service to
            // play.
            ivPlay.animate().setDuration(0).scaleX(SIZE_OF_SCALED_BUTTON).scaleY(SIZE_OF_SCALED_BUTTON);

            //settings buttons listeners
            ivPlay.setOnClickListener(this);
            ivPause.setOnClickListener(this);
            ivStop.setOnClickListener(this);

            //SettingSeekBarListener
            sbPlayer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Stops the runnable from moving the thumb while it is being dragged.
                    preventSeekBarAutoSeeking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // For when stopped tracking touch, cancel runnable and recreate it.
                    touchStartTime[0] = System.currentTimeMillis();
                    // On release the touch time is stamped to keep the landscape controls up, the
                    // service seeks to the thumb if bound, and the runnable is restarted at once
                    // so the label catches up; while unbound the seek is dropped.
                    preventSeekBarAutoSeeking = false;
                    h.removeCallbacks(progressRunnable);
                    if (mBound) {
                        mService.seekTo(seekBar.getProgress());
                    }
                    h.postDelayed(progressRunnable, 0);
                }
            });


            //restoring saved state
            if (savedInstanceState != null) {
                //If the onCreate() method is passed null as the savedInstanceState argument, it’s the first time your activity has been run and there’s no data being restored
                shouldContinueReporting = savedInstanceState.getBoolean("shouldContinueReporting", true);

                // After recreation, such as a rotation, the highlighted button follows the saved
                // play or pause state.
                if (shouldContinueReporting) {
                    ivPause.animate().setDuration(300).scaleX(1.0f).scaleY(1.0f);
                    ivStop.animate().setDuration(300).scaleX(1.0f).scaleY(1.0f);

                    ivPlay.animate().setDuration(300).scaleX(SIZE_OF_SCALED_BUTTON).scaleY(SIZE_OF_SCALED_BUTTON);
                } else {
                    ivPlay.animate().setDuration(300).scaleX(1.0f).scaleY(1.0f);
                    ivStop.animate().setDuration(300).scaleX(1.0f).scaleY(1.0f);

                    ivPause.animate().setDuration(300).scaleX(SIZE_OF_SCALED_BUTTON).scaleY(SIZE_OF_SCALED_BUTTON);
                }
            }
            // In a fresh instance mService is still null, since only the connection bound in
            // onStart sets it, so the service is started here with the source, and told to play
            // only when playback was running.
            if (mService == null) {
                Loog.loog("Oncreate: mService == null");
                Loog.loog("Oncreate: shouldContinueReporting = " + shouldContinueReporting);

                Intent i = new Intent(VideoPlayerActivity.this, MyVideoService.class);
                if (shouldContinueReporting) {
                    i.setAction(MyVideoService.ACTION_PLAY);
                }
                if (filePathOrUri.equals(FILEPATH)) {
                    i.putExtra("filePath", filePath);
                }
                if (filePathOrUri.equals(URI)) {
                    i.putExtra("uri", item.getUri());
                }
                startService(i);
            }

            /** Bindings **/
            mSurfaceView = findViewById(R.id.surfaceView);
            // The surface may be created before or after the service connects; the callback below
            // waits for the binding before attaching it.
            mSurfaceView.getHolder().addCallback(surfaceHolderCallback);

            //Creating runnable
            progressRunnable = new Runnable() {
                // Tick period in ms; each tick while bound also adds this much to totalTimePlayed.
                final static int RUNNABLE_DELAY = 200;
                @Override
                public void run() {
                    Loog.loog("progressRunnable");
                    // While unbound the runnable keeps polling every 200 ms until the binding
                    // arrives; once bound it reposts only while shouldContinueReporting holds, so
                    // Pause, Stop and completion end the chain at its next tick.
                    if (mBound) {
                        int elapsedTime = mService.getCurrentPosition();
                        tvDoneProgress.setText(item.getFormattedDuration(String.valueOf(elapsedTime)));
                        if (!preventSeekBarAutoSeeking) {
                            sbPlayer.setProgress(elapsedTime);
                        }

                        totalTimePlayed += RUNNABLE_DELAY; //STATS

                        if (shouldContinueReporting) {
                            h.postDelayed(this, RUNNABLE_DELAY);
                        }
                    } else {
                        h.postDelayed(this, RUNNABLE_DELAY);
                    }
                }
            };
            // First tick; onResume removes it and posts its own, so one chain runs.
            h.postDelayed(progressRunnable, 0);

            // The landscape layout has the overlay control bar: tapping the bar only renews the
            // touch time and so delays hiding, while tapping the video toggles the bar.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                llControlsLandscape = findViewById(R.id.llControlsLandscape);
                llControlsLandscape.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        touchStartTime[0] = System.currentTimeMillis();
                    }
                });
                FrameLayout surfaceViewParent = findViewById(R.id.surfaceViewParent);
                surfaceViewParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideOrShowControls();
                    }
                });
                // The bar starts visible, which also starts its hide loop.
                hideOrShowControls();
            }
        }
    }


    /**
     * Resizes the SurfaceView to fit the video inside its current size at the video's aspect
     * ratio, with the smaller scale factor deciding. Surface 1920x1080 with video 640x480 gives
     * ratio_width 3.0 and ratio_height 2.25, so height limits it: 1440x1080. Surface 1080x1920
     * with video 1280x720 gives ratio_width 0.84375 against 2.67, so width limits it: 1080x607.
     */
    private void correctSurfaceViewAspectRatioEtc(MediaPlayer mMediaPlayer) {
        int surfaceView_Width = mSurfaceView.getWidth();
        int surfaceView_Height = mSurfaceView.getHeight();

        float video_Width = mMediaPlayer.getVideoWidth();
        float video_Height = mMediaPlayer.getVideoHeight();

        // Video sizes are floats so these divisions keep their fractions.
        float ratio_width = surfaceView_Width / video_Width;
        float ratio_height = surfaceView_Height / video_Height;
        float aspectratio = video_Width / video_Height;

        ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();

        if (ratio_width > ratio_height) {
            layoutParams.width = (int) (surfaceView_Height * aspectratio);
            layoutParams.height = surfaceView_Height;
        } else {
            layoutParams.width = surfaceView_Width;
            layoutParams.height = (int) (surfaceView_Width / aspectratio);
        }

        mSurfaceView.setLayoutParams(layoutParams);
    }

    /**
     * Works out the source of the video and builds item. A VIEW intent takes the video from its
     * data and ignores the metadata extras. Otherwise the "filePath" extra wins over "uri". With
     * no extras at all it returns false, and item and filePathOrUri stay unset.
     */
    private boolean getFileAndSeeIfFileCanBeRead() {
        // Stays false when there is neither a VIEW action nor any extras.
        boolean fileCanBeRead = false;

        // A VIEW intent means the video is opened from another app.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            // A file Uri is read through its path; any other, such as content://, as a Uri.
            item = new VideoItem(this, getIntent().getData());
            filePath = item.getFilePath();
            // A null path means the Uri could not be turned into a file path, so the Uri is used
            // as the source.
            filePathOrUri = filePath != null ? FILEPATH : URI;
            Log.v("opened File", "filePath:" + filePath);
            fileCanBeRead = item.getFileCanBeRead();
        } else {
            if (getIntent().getExtras() != null) {

                // First get intent of file path, if not found, search for Uri
                filePath = getIntent().getStringExtra("filePath");
                if (filePath != null) {
                    filePathOrUri = FILEPATH;
                    item = new VideoItem(filePath);
                } else {
                    filePathOrUri = URI;
                    // If the "uri" extra is absent as well, uri is null and still goes to
                    // VideoItem.
                    Uri uri = getIntent().getParcelableExtra("uri");
                    Log.v("opened File", "uri" + uri);
                    item = new VideoItem(this, uri);
                }
                // Get extra details from intent
                item.setTitle(getIntent().getExtras().getString("title", null));
                item.setArtist(getIntent().getExtras().getString("artist", null));
                item.setAlbum(getIntent().getExtras().getString("album", null));
                item.setDuration(getIntent().getExtras().getString("duration", null));
                fileCanBeRead = item.getFileCanBeRead();
            }
        }

        return fileCanBeRead;
    }

    public void onClick(View v) {
        Intent i = new Intent(VideoPlayerActivity.this, MyVideoService.class);
        if (filePathOrUri.equals(FILEPATH)) {
            i.putExtra("filePath", filePath);
        }
        if (filePathOrUri.equals(URI)) {
            i.putExtra("uri", item.getUri());
        }

        //Sets all views to 1.0, except the one that is clicked, on which you'll call this onCLick(view)
        ivPlay.animate().setDuration(300).scaleX(1f).scaleY(1f);
        ivPause.animate().setDuration(300).scaleX(1f).scaleY(1f);
        ivStop.animate().setDuration(300).scaleX(1f).scaleY(1f);

        v.animate().setDuration(300).scaleX(SIZE_OF_SCALED_BUTTON).scaleY(SIZE_OF_SCALED_BUTTON);


        // While unbound a click changes only the highlight and sends no command to the service.
        if (mBound) {
            switch (v.getId()) {
                case R.id.ivPause:
                    mService.pause();
                    // Clearing the flag lets the progress chain end at its next tick.
                    shouldContinueReporting = false;
                    break;
                case R.id.ivPlay:
                    mService.play();
                    shouldContinueReporting = true;

                    // The runnable stops reposting once shouldContinueReporting is false, so play
                    // has to restart it, in place of a tick that may still be pending.
                    h.removeCallbacks(progressRunnable);
                    h.postDelayed(progressRunnable, 0);
                    break;
                case R.id.ivStop:
                    // Stop, like Pause, ends the progress chain; only Play restarts it.
                    mService.stop();
                    shouldContinueReporting = false;
                    break;
            }
        }
    }

    /**
     * Back stops the service, so playback does not outlive the screen, then logs totalTimePlayed
     * under "how_long".
     */
    public void onBackPressed() { //STATS
        Intent i = new Intent(VideoPlayerActivity.this, MyVideoService.class);
        stopService(i);

        Bundle bundle = new Bundle();
        bundle.putLong("how_long", totalTimePlayed);
        mFirebaseAnalytics.logEvent("duration_video_played", bundle);
        super.onBackPressed();

    }

    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(VideoPlayerActivity.class.getName());
        super.onStart();

        Intent intent = new Intent(this, MyVideoService.class);

        // BIND_ADJUST_WITH_ACTIVITY is given without BIND_AUTO_CREATE, so the binding connects
        // only to the service already started in onCreate and does not create one.
        bindService(intent, mConnection, BIND_ADJUST_WITH_ACTIVITY);
    }

    protected void onStop() {
        // onStart always binds, so this unbinds even when the connection has not come yet.
        unbindService(mConnection);
        // Cleared at once so ticks, clicks and surface callbacks stop calling mService until the
        // next connection.
        mBound = false;

        super.onStop();
    }

    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(VideoPlayerActivity.class.getName());
        super.onResume();

        // Unregistered in onPause, so sensor events arrive only while the screen is in front.
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        // Replaces the tick that onCreate posted, so one chain runs.
        h.removeCallbacks(progressRunnable);
        h.postDelayed(progressRunnable, 0);
    }

    //When paused, stops the sensorListener and removes callbacks
    protected void onPause() {
        super.onPause();

        //Stopping Sensor Listener
        sensorManager.unregisterListener(this);
        // Copies the play state into the activity's own intent alongside the saved instance state.
        getIntent().putExtra("shouldContinueReporting", shouldContinueReporting);
        getIntent().putExtra("currentPosition", currentPosition);

        //pausing playback
        if (mBound) {
            mService.pause();
            ivPlay.animate().setDuration(300).scaleX(1.0f).scaleY(1.0f);
            ivStop.animate().setDuration(300).scaleX(1.0f).scaleY(1.0f);
            ivPause.animate().setDuration(300).scaleX(SIZE_OF_SCALED_BUTTON).scaleY(SIZE_OF_SCALED_BUTTON);
        }
        h.removeCallbacks(progressRunnable);
    }

    /*
    This overriding method will be sensing whether proximity or fingers etc.
     */
    public void onSensorChanged(SensorEvent event) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (event.values[0] < sensor.getMaximumRange()) {
            //Detected something nearby
            params.screenBrightness = 0.005f;
            getWindow().setAttributes(params);
            // Disables from the parent of llPlayerActivityParent so its siblings are covered too.
            enableDisableViewGroup((ViewGroup) findViewById(R.id.llPlayerActivityParent).getParent(), false);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Portrait also hides the bars while near; landscape already hid them in onCreate.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide the nav bar and status bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
            Log.e("onSensorChanged", "NEAR");
        } else {
            //Nothing is nearby
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            getWindow().setAttributes(params);
            enableDisableViewGroup((ViewGroup) findViewById(R.id.llPlayerActivityParent).getParent(), true);

            Log.e("onSensorChanged", "FAR");
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
    }

    //Disables/enables all views in a viewGroup recursively
    public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
        // Recurses depth first into child groups; the group passed in keeps its own enabled state,
        // only its descendants change.
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);

            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                enableDisableViewGroup((ViewGroup) view, enabled);
            }
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onDestroy() {
        // Ends the progress chain and removes any pending tick so it never runs against a
        // destroyed screen.
        shouldContinueReporting = false;
        h.removeCallbacks(progressRunnable);
        super.onDestroy();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Loog.loog("onSaveInstanceState: shouldContinueReporting = " + shouldContinueReporting);
        // onCreate reads this key back to choose the highlighted button and whether to send
        // ACTION_PLAY.
        savedInstanceState.putBoolean("shouldContinueReporting", shouldContinueReporting);
        savedInstanceState.putInt("currentPosition", currentPosition);
    }

    /**
     * Toggles the landscape control bar. Showing it stamps the touch time and starts a check every
     * 400 ms on its own Handler; hiding is immediate. With a touch at 0 ms while playing, the
     * checks at 400, 800 and 1200 ms keep the bar, and the one at 1600 ms hides it.
     */
    private void hideOrShowControls() {
        if (!areControlsVisible) {
            areControlsVisible = true;
            touchStartTime[0] = System.currentTimeMillis();
            llControlsLandscape.animate().alpha(1f);
            llControlsLandscape.setVisibility(View.VISIBLE);
            final Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean shouldHide = false;
                    // While unbound, or when the player is paused or stopped, the bar never hides
                    // and the check keeps repeating.
                    if (mBound) {shouldHide = mService.getMediaPlayer().isPlaying();}
                    if (shouldHide) {shouldHide = !preventSeekBarAutoSeeking;}
                    // Controls hide only when three things hold: the player is playing, the user
                    // is not dragging the seek bar, and at least hideControlsAfterMs (1500 ms) has
                    // passed since the last touch. Otherwise the check runs again every 400 ms, so
                    // the loop stops once the controls are hidden or the activity is destroyed.
                    if (shouldHide) {shouldHide = (System.currentTimeMillis() - touchStartTime[0]) >= hideControlsAfterMs;}
                    if (shouldHide) {
                        llControlsLandscape.animate().alpha(0f);
                        llControlsLandscape.setVisibility(View.GONE);
                        areControlsVisible = false;
                    } else if (!isDestroyed()) {
                        h.postDelayed(this, 400);
                    }
                }
            }, 400);
        } else {
            areControlsVisible = false;
            llControlsLandscape.animate().alpha(0f);
            llControlsLandscape.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on binding: keeps the service, marks it bound, then gives the service's player this
     * surface, fits the view size, and installs the completion handling.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to MyVideoService, cast the IBinder and get the MyVideoService instance
            MyVideoService.LocalBinder binder = (MyVideoService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;

            MediaPlayer ourMediaPlayer = mService.getMediaPlayer();
            // With no player yet, nothing is attached here; the surface callbacks attach the
            // display later.
            if (ourMediaPlayer != null) {
                try {
                    //Setting up MediaPlayer
                    ourMediaPlayer.setDisplay(mSurfaceView.getHolder());
                    correctSurfaceViewAspectRatioEtc(ourMediaPlayer);

                    ourMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // On completion the ticks stop, the label and bar jump to the full
                            // duration, and Pause is highlighted, so a later Play restarts the
                            // chain.
                            shouldContinueReporting = false;
                            h.removeCallbacks(progressRunnable);
                            String itemDuration = item.getDuration();
                            int itemDurationInteger = 0;
                            // A null duration, or one that is no number (as onCreate allows),
                            // leaves the bar at 0 instead of filling it.
                            if (itemDuration != null) {
                                try {
                                    itemDurationInteger = Integer.valueOf(itemDuration);
                                } catch (NumberFormatException nfe) {
                                }
                            }
                            Loog.loog("onCompletion: string: " + item.getFormattedDuration(itemDuration));
                            Loog.loog("onCompletion: integer: " + itemDurationInteger);
                            tvDoneProgress.setText(item.getFormattedDuration(itemDuration));
                            if (!preventSeekBarAutoSeeking) {
                                sbPlayer.setProgress(itemDurationInteger);
                            }
                            ivPlay.animate().setDuration(300).scaleX(1.0f).scaleY(1.0f);
                            ivStop.animate().setDuration(300).scaleX(1.0f).scaleY(1.0f);
                            ivPause.animate().setDuration(300).scaleX(SIZE_OF_SCALED_BUTTON).scaleY(SIZE_OF_SCALED_BUTTON);
                        }
                    });
                } catch (Exception e) {
                    // Any failure while wiring the player is reported and shown as a toast instead
                    // of closing the screen.
                    FirebaseCrash.report(e);
                    Toast.makeText(VideoPlayerActivity.this, "There was an error. Please go back and play the video again.", Toast.LENGTH_SHORT).show();
                }


            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only marks the binding lost; the runnable then falls back to polling every 200 ms
            // until a new connection.
            mBound = false;
        }
    };

    /**
     * Each create or change of the surface retries every 200 ms, with no limit, until the service
     * is bound, then gives the player the holder and refits the view size.
     */
    SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
            Loog.loog("surfaceCreated");
            final Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mBound) {
                        Loog.loog("surfaceCreated: run > mBound = true");
                        mService.getMediaPlayer().setDisplay(holder);
                        correctSurfaceViewAspectRatioEtc(mService.getMediaPlayer());
                    } else {
                        Loog.loog("surfaceCreated: run > mBound = false");
                        h.postDelayed(this, 200);
                    }
                }
            }, 0);
        }

        @Override
        public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
            Loog.loog("surfaceChanged");
            final Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mBound) {
                        Loog.loog("surfaceChanged: run > mBound = true");
                        mService.getMediaPlayer().setDisplay(holder);
                        correctSurfaceViewAspectRatioEtc(mService.getMediaPlayer());
                    } else {
                        Loog.loog("surfaceChanged: run > mBound = false");
                        h.postDelayed(this, 200);
                    }
                }
            }, 0);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mBound) {
                // Removing the display stops the player from drawing into a surface that is being
                // torn down; while unbound there is nothing to remove.
                mService.getMediaPlayer().setDisplay(null);
            }
        }
    };
}
