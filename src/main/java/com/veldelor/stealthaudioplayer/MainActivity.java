/*
 * Lists the .mp3 files at the top level of external storage and plays a tapped one on the
 * voice-call stream. onCreate wires the buttons and lists and starts ListAllFiles. Its background
 * walkdir fills the shared mp3List and absolutepath lists while publishing per-entry progress, and
 * onPostExecute then binds both lists. A tap on either list uses its position to pick from
 * absolutepath, so the two lists must stay index-aligned. bUniversal takes transient audio focus
 * and switches to communication mode with the speakerphone off, and onDestroy undoes this and
 * frees the players.
 */
package com.veldelor.stealthaudioplayer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.firebase.perf.metrics.AppStartTrace;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Acts as its own listener for clicks, list taps, sound-pool loads and player preparation, so
 * every callback works on the fields below.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,AdapterView.OnItemClickListener,
        SoundPool.OnLoadCompleteListener,MediaPlayer.OnPreparedListener{

    Button bSomething,bUniversal;

    String progressMessage=null;    //progress message for ProgressDialog

    ListView lvSomething,lvSomething2;
    /**
     * Display names of found files, filled off the main thread and read by the first list's
     * adapter after the scan.
     */
    ArrayList<String> mp3List=new ArrayList<>();
    /**
     * Full paths parallel to mp3List; onItemClick reads from this list for taps on either list.
     */
    ArrayList<String> absolutepath=new ArrayList<>();
    MediaPlayer mp;
    /**
     * A second player created for the tapped file, released before each replacement and in
     * onDestroy.
     */
    MediaPlayer playing;
    AudioManager.OnAudioFocusChangeListener afChangeListener;
    /**
     * At most one stream at a time, on the voice-call stream.
     */
    SoundPool sp=new SoundPool(1,AudioManager.STREAM_VOICE_CALL,0);
    int i=0;
    ProgressDialog spProgress;

    File[] listFile;

    int progressMax;

    public static String filename="Data";
    SharedPreferences savedData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime(MainActivity.class.getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // Private preferences stored under the name in filename, "Data".
        savedData = getSharedPreferences(filename, Context.MODE_PRIVATE);
        // Makes the hardware volume keys adjust the voice-call stream that playback uses, instead
        // of the ringer or media volume.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);



        bSomething = findViewById(R.id.bSomething);
        bSomething.setOnClickListener(this);
        bUniversal= findViewById(R.id.bUniversal);
        bUniversal.setOnClickListener(this);
        lvSomething =findViewById(R.id.lvSomething);
        lvSomething2=findViewById(R.id.lvSomething2);
        lvSomething.setOnItemClickListener(this);
        lvSomething2.setOnItemClickListener(this);
        // Starts the scan off the main thread; the lists stay empty until onPostExecute binds
        // them.
        new ListAllFiles().execute();

        Log.v("test","passed");


    }

    /**
     * Looks only at the direct children of dir and never descends into folders. Names and paths
     * are appended in step, so index i in mp3List matches index i in absolutepath. An unlistable
     * dir adds one "not found" pair to both lists, which keeps them aligned.
     */
    public void walkdir (File dir,ListAllFiles c,boolean shouldUpdateProgress) {
        String mp3Pattern = ".mp3";
        // Shadows the field of the same name; it is null when dir cannot be listed.
        File listFile[] = dir.listFiles();

        if (listFile != null) {
            // Every entry, file or folder, counts toward progress, so the last value published is
            // listFile.length - 1.
            for (int i = 0; i < listFile.length; i++) {
                if (listFile[i].isDirectory()) {
                    if (!listFile[i].isHidden()|| !Objects.equals(listFile[i].getName(), "Android")) {
                        Log.v("test","skipping the if (skipping folder)");
                    }
                } else {
                    // The suffix match is case sensitive: "song.mp3" is listed, "song.MP3" is not.
                    if (listFile[i].getName().endsWith(mp3Pattern)) {
                        mp3List.add(listFile[i].getName());
                        absolutepath.add(listFile[i].getAbsolutePath());
                    }
                }
                if(shouldUpdateProgress){
                    // Progress is the index of the entry just examined. With 50 entries the bar
                    // goes from 0 to 49, against the max that onPreExecute took from the same
                    // folder.
                    c.doProgress(i);
                }
            }
        } else {
            mp3List.add("not found");
            absolutepath.add("not found");

        }
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id; any other view does nothing.
        switch(v.getId())
        {
            case R.id.bSomething:
                Toast.makeText(MainActivity.this,"clicked", Toast.LENGTH_SHORT).show();
                break;
            case R.id.bUniversal:
                Toast.makeText(MainActivity.this,"bUniversal clicked", Toast.LENGTH_SHORT).show();
                // Declared final so the focus listener below can call it.
                final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if(audioManager!=null) {
                    // A press again replaces the earlier listener, so the two do not take focus
                    // from each other.
                    if(afChangeListener!=null) {
                        audioManager.abandonAudioFocus(afChangeListener);
                    }
                    afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                        @Override
                        public void onAudioFocusChange(int focusChange) {
                            Loog.loog("onAudioFocusChange: called");
                            Loog.loog("onAudioFocusChange: focusChange = "+focusChange);
                            // On any focus change the listener asks for focus again and reapplies
                            // communication mode with the speaker off, whatever kind of change it
                            // was.
                            audioManager.requestAudioFocus(this,AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            audioManager.setSpeakerphoneOn(false);
                        }
                    };
                    // Duckable transient focus on the voice-call stream; the mode and speaker
                    // settings route output the way a call is routed.
                    audioManager.requestAudioFocus(afChangeListener,AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setSpeakerphoneOn(false);
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        //stopping previous mp
        String s=absolutepath.get(position);
        Uri u=Uri.parse(s);
        if(playing!=null) {
            playing.release();
        }
        // create returns an already prepared player, or null on failure; the null check above
        // tolerates a null from an earlier tap.
        playing=MediaPlayer.create(this,u);
        // The old player is stopped and released before it is replaced, so two files never play
        // at once.
        if(mp!=null) {
            mp.stop();
            mp.reset();
            mp.release();
        }
        mp=new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        mp.setLooping(false);
        try {       //try block before mp.prepare();
            mp.setDataSource(this,u);
            // prepare is synchronous and runs on the main thread, so the file is ready when start
            // runs below. The "not found" placeholder path fails here and ends in the catch.
            mp.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // An unprepared player can neither start nor stop, so it is dropped.
            mp.release();
            mp=null;
            return;
        }
        mp.start();
        // Shows the path of the file now playing.
        Toast.makeText(this,s,Toast.LENGTH_SHORT).show();

        //sound pool
        sp.setOnLoadCompleteListener(this);
        // spProgress is built here, so the cancel calls in onLoadComplete and onPrepared need a
        // list tap to have happened first.
        spProgress=new ProgressDialog(this);
        spProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        spProgress.setTitle("loading...");
        spProgress.setIndeterminate(true);
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // Status 0 means the sample loaded. It is then played once at full volume on both
        // channels, with priority 1, no loop and normal rate.
        if(status==0){
            spProgress.cancel();
            sp.play(sampleId,1,1,1,0,1);
        }
        else {
            Toast.makeText(this, "failed to load",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        spProgress.cancel();
        mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

        try {
            // start throws if the player is in the wrong state; the toast reports that instead of
            // letting the activity crash.
            mp.start();
        }
        catch (IllegalStateException e){
            Toast.makeText(this,"exception",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cuts f into pieces of at most 1 MB, one per read, written in the same folder. A 2.5 MB file
     * read in full chunks gives parts of 1 MB, 1 MB and 0.5 MB. Part files that already exist
     * under the same names are overwritten.
     */
    public void splitFile(File f) throws IOException {
        int partCounter = 1;//parts are named from 001, 002, 003, ...

        int sizeOfFiles = 1024 * 1024;// 1MB
        byte[] buffer = new byte[sizeOfFiles];

        try (    FileInputStream fis = new FileInputStream(f);
                 BufferedInputStream bis = new BufferedInputStream(fis)) {

            String name = f.getName();

            int tmp = 0;
            // read returns -1 at the end of the stream, which ends the loop; a zero-length file
            // produces no parts.
            while ((tmp = bis.read(buffer)) > 0) {
                //write each chunk of data into separate file with different number in name
                String q=f.getParent()+File.separator+name + "." + String.format("%03d", partCounter++);
                File newFile = new File(q);
                Toast.makeText(this,"reached till here",Toast.LENGTH_SHORT).show();
                newFile.createNewFile();
                //write buffer to file
                try (FileOutputStream out = new FileOutputStream(newFile)) {
                    // Only the bytes read this time are written, so the last, shorter part carries
                    // no stale data from the previous chunk.
                    out.write(buffer, 0, tmp);//tmp is chunk size
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Stopping here means that returning to the screen does not resume the track; a new tap is
        // needed.
        if(mp!=null) {
            mp.stop();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Gives back what this screen took: the earpiece routing, the players and the sound pool.
        if(afChangeListener!=null) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.abandonAudioFocus(afChangeListener);
            // Returns the device from the communication mode set by bUniversal to normal mode.
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        if(mp!=null) {
            mp.release();
        }
        if(playing!=null) {
            playing.release();
        }
        // The sound pool is always released, since it is created with the activity.
        sp.release();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(MainActivity.class.getName());
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(MainActivity.class.getName());
        super.onStart();
    }

    /**
     * Scans external storage on a worker thread behind a horizontal dialog. Progress flows from
     * walkdir to doProgress to publishProgress, then to onProgressUpdate on the main thread.
     */
    public class ListAllFiles extends AsyncTask<String, Integer, String> {
        ProgressDialog dialog;
        int progressIncrement;
        boolean firstRun=true;


        @Override
        protected void onPreExecute() {
            dialog=new ProgressDialog(MainActivity.this);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setTitle("Reading files");
            // Not cancelable, so the user waits until the scan finishes.
            dialog.setCancelable(false);
            Log.v("test","doInBackground");
            dialog.setMax(Environment.getExternalStorageDirectory().listFiles().length);//FIXME: calculate properly
            dialog.show();

        }

        @Override
        protected String doInBackground(String... params) {
                // Passes the task itself so that walkdir can report progress through it.
                walkdir(Environment.getExternalStorageDirectory(),ListAllFiles.this,true);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Binding only after the scan means the adapters see complete lists; they wrap the
            // same ArrayList objects the scan filled.
            lvSomething.setAdapter(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1, mp3List));
            lvSomething2.setAdapter(new ArrayAdapter<>(MainActivity.this,android.R.layout.simple_list_item_1,absolutepath));
            dialog.dismiss();
            Log.v("test","onPostExecute");
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the entry index that walkdir reported.
            dialog.setProgress(values[0]);
            Log.v("test",values[0]+"/"+ dialog.getMax());
            super.onProgressUpdate(values);
        }

        /**
         * publishProgress is protected, so this public wrapper lets walkdir in the outer class
         * call it. It is called from the worker thread, and the update arrives on the main thread.
         */
        public void doProgress(int i) {
             publishProgress(i);
        }
    }
}
