package com.veldelor.stealthaudioplayer;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.perf.metrics.AppStartTrace;

public class PlayerActivity extends AppCompatActivity implements View.OnClickListener, SensorEventListener {

    static String URI = "URI";
    static String FILEPATH = "FILEPATH";
    String filePath;
    boolean preventSeekBarAutoSeeking = false;
    boolean fileCanBeRead = true;
    final int totalTimePlayed[] = {0};
    Item item;
    ImageView ivPause, ivPlay, ivStop;
    TextView tvTitle, tvAlbum, tvArtist;


    TextView tvDoneProgress, tvTotalProgress;
    SeekBar sbPlayer;
    String filePathOrUri = "null";
    BroadcastReceiver receiver;

    private FirebaseAnalytics mFirebaseAnalytics;

    private static final float SIZE_OF_SCALED_BUTTON = 1.7f;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime(PlayerActivity.class.getName());
        super.onCreate(savedInstanceState);
        //check permission
        if (ContextCompat.checkSelfPermission(PlayerActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) { //if permission is NOT granted
            // Permission is not granted. Launch activity to show user permission asking request, then finish this activity.
            Toast.makeText(this, "Please give permission and then try again", Toast.LENGTH_LONG).show(); //alert user to give permission
            startActivity(new Intent(this, LaunchingActivity.class)); //launch splash screen
            finish(); // removes this activity from the stack
        } else { //permission is already granted


            //get info from the intent to start the fragment
            fileCanBeRead = getFileAndSeeIfFileCanBeRead();
            if (!fileCanBeRead) { // in this case the file can't be read, or there are some problems, so finish the whole damn activity
                Toast.makeText(this, "File cannot be read", Toast.LENGTH_SHORT).show();
                if (filePathOrUri.equals(FILEPATH)) {
                    FirebaseCrash.report(new Throwable("unable  to read file in PlayerActivity; filePath:" + item.getFilePath()));
                } else if (filePathOrUri.equals(URI)) {
                    FirebaseCrash.report(new Throwable("unable  to read file in PlayerActivity; Uri:" + item.getUri()));
                }
                finish();
            } else {
                if (getSupportActionBar() != null)
                    getSupportActionBar().hide(); //hide ActionBar

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    getWindow().setNavigationBarColor(getResources().getColor(R.color.colorNavBar));
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);




                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_LOW_PROFILE);

                /////////////////////////// brightness
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null) {
                    //some devices may not have proximity sensors, in that case sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY); will return null, don't worry about that
                    sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                }

                if (sensor == null) {
                    Loog.loog("sensorManager", "No Proximity Sensor found");
                } else {
                    Loog.loog("sensorManager", sensor.getName() + " Found");
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);
                }
                //route audio through the earpiece rather than the speaker
                AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                mAudioManager.setSpeakerphoneOn(false);
                setContentView(R.layout.player_activity); //add in the layout

                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

                tvTitle = findViewById(R.id.tvTitle);
                tvAlbum = findViewById(R.id.tvAlbum);
                tvArtist = findViewById(R.id.tvArtist);
                tvDoneProgress = findViewById(R.id.tvDoneProgress);
                tvTotalProgress = findViewById(R.id.tvTotalProgress);
                ImageView ivAlbumArt = findViewById(R.id.ivAlbumArt);
                sbPlayer = findViewById(R.id.sbPlayer);

                //set texts and image
                tvTitle.setText(item.getTitle());
                tvArtist.setText(item.getArtist());
                tvAlbum.setText(item.getAlbum());
                tvTotalProgress.setText(item.getFormattedDuration(item.getDuration()));
                ivAlbumArt.setImageBitmap(item.getContactImageBitmap(this));

                try {
                    sbPlayer.setMax(Integer.valueOf(item.getDuration()));
                } catch (final NumberFormatException e) {
                    sbPlayer.setMax(0);
                }
                sbPlayer.setProgress(0);
                Log.v("onCreate", "1");
                //start service to play audio
                Intent playIntent = new Intent(this, MyService.class);
                playIntent.setAction(MyService.ACTION_PLAY);
                if (filePathOrUri.equals(FILEPATH)) {  //if there was a file path, put it as an argument, otherwise put Uri as argument
                    playIntent.putExtra("filePath", filePath);
                }
                if (filePathOrUri.equals(URI)) {  //if there was a file path, put it as an argument, otherwise put Uri as argument
                    playIntent.putExtra("uri", item.getUri());
                }

                startService(playIntent);
                Log.v("onCreate", "2");


                ivPlay = findViewById(R.id.ivPlay);
                ivPause = findViewById(R.id.ivPause);
                ivStop = findViewById(R.id.ivStop);

                ivPlay.animate().setDuration(0).scaleX(SIZE_OF_SCALED_BUTTON).scaleY(SIZE_OF_SCALED_BUTTON); //first set play button to size SIZE_OF_SCALED_BUTTON

                ivPlay.setOnClickListener(this);
                ivPause.setOnClickListener(this);
                ivStop.setOnClickListener(this);

                sbPlayer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        preventSeekBarAutoSeeking = true;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {


                        Intent intent = new Intent(PlayerActivity.this, MyService.class); //first set initial path of audio
                        if (filePathOrUri.equals(FILEPATH)) {  //if there was a file path, put it as an argument, otherwise put Uri as argument
                            intent.putExtra("filePath", filePath);
                        }
                        if (filePathOrUri.equals(URI)) {  //if there was a file path, put it as an argument, otherwise put Uri as argument
                            intent.putExtra("uri", item.getUri());
                        }
                        intent.putExtra("seekTo", seekBar.getProgress()); //also get the progress to which user wants to seek


                        intent.setAction(MyService.ACTION_SEEK);


                        startService(intent);
                        preventSeekBarAutoSeeking = false;
                    }
                });

                //here we create a receiver that will receive broadcasts from the serivce

                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Log.v("reported", "" + intent.getIntExtra("elapsedTime", 0));
                        int elapsedTime = intent.getIntExtra("elapsedTime", 0);

                        tvDoneProgress.setText(item.getFormattedDuration(String.valueOf(elapsedTime)));
                        if (!preventSeekBarAutoSeeking) { //we are not using this broadcast to seek the SeekBar
                            sbPlayer.setProgress(elapsedTime);
                        }

                        totalTimePlayed[0] = intent.getIntExtra("totalTimePlayed", 0);
                    }
                };
            }
        }

    }

    private boolean getFileAndSeeIfFileCanBeRead() {
        boolean fileCanBeRead;

        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) { //this means that the activity was not started by the fragment itself, but by some other app

            item = new Item(this, getIntent().getData()); //a file Uri is read through its path, any other (content://) as a Uri
            filePath = item.getFilePath();
            filePathOrUri = filePath != null ? FILEPATH : URI;

            Log.v("opened File", "filePath:" + filePath);

            fileCanBeRead = item.getFileCanBeRead();
        }
        else if (getIntent().getExtras() != null) { //this means that the activity was actually started by the fragment Activity in this app itself
            filePath = getIntent().getStringExtra("filePath");
            if (filePath != null) {
                filePathOrUri = FILEPATH;
                item = new Item(filePath);
            } else {
                filePathOrUri = URI;
                Uri uri = getIntent().getParcelableExtra("uri");
                Log.v("opened File", "uri" + uri);
                item = new Item(this, uri);
            }
            item.setTitle(getIntent().getExtras().getString("title", null));
            item.setArtist(getIntent().getExtras().getString("artist", null));
            item.setAlbum(getIntent().getExtras().getString("album", null));
            item.setDuration(getIntent().getExtras().getString("duration", null));


            fileCanBeRead = item.getFileCanBeRead();
        } else {
            fileCanBeRead = false;
        }

        return fileCanBeRead;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, MyService.class); //first set initial path of audio
        if (filePathOrUri.equals(FILEPATH)) {  //if there was a file path, put it as an argument, otherwise put Uri as argument
            intent.putExtra("filePath", filePath);
        }
        if (filePathOrUri.equals(URI)) {  //if there was a file path, put it as an argument, otherwise put Uri as argument
            intent.putExtra("uri", item.getUri());
        }

        ivPlay.animate().setDuration(300).scaleX(1).scaleY(1); //make everything to size 1
        ivPause.animate().setDuration(300).scaleX(1).scaleY(1);
        ivStop.animate().setDuration(300).scaleX(1).scaleY(1);

        v.animate().setDuration(300).scaleX(SIZE_OF_SCALED_BUTTON).scaleY(SIZE_OF_SCALED_BUTTON); //make clicked view larger in size
        switch (v.getId()) {
            case R.id.ivPlay: //play or continue if paused

                intent.setAction(MyService.ACTION_PLAY);
                startService(intent);
                break;
            case R.id.ivPause: //pause
                intent.setAction(MyService.ACTION_PAUSE);
                startService(intent);
                break;
            case R.id.ivStop: //stop
                intent.setAction(MyService.ACTION_STOP);
                startService(intent);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MyService.class);
        stopService(intent);


        Bundle params = new Bundle();
        params.putLong("how_long", totalTimePlayed[0]);
        mFirebaseAnalytics.logEvent("duration_audio_played", params);

        super.onBackPressed();
    }


    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(PlayerActivity.class.getName());
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter(MyService.SERVICE_TO_ACTIVITY_RESULT));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        super.onStop();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(PlayerActivity.class.getName());
        super.onResume();

        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    private SensorManager sensorManager;
    private Sensor sensor;

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        if (sensorEvent.values[0] < sensor.getMaximumRange()) {
            layoutParams.screenBrightness = 0.005f;
            getWindow().setAttributes(layoutParams);
            enableDisableViewGroup((ViewGroup) findViewById(R.id.llPlayerActivityParent).getParent(), false);

            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE);
            Log.e("onSensorChanged", "NEAR");
        }

        else {
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            getWindow().setAttributes(layoutParams);
            enableDisableViewGroup((ViewGroup) findViewById(R.id.llPlayerActivityParent).getParent(), true);

            Log.e("onSensorChanged", "FAR");

            getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LOW_PROFILE);

        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                enableDisableViewGroup((ViewGroup) view, enabled);
            }
        }
    }
}
