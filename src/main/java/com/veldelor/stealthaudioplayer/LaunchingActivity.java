/*
 * Gates entry to the player on the storage read permission. If the permission is already granted,
 * onCreate opens DrawerAndFragmentActivity and finishes. Otherwise it shows a screen whose button
 * asks for the permission, and onRequestPermissionsResult opens the same activity once the first
 * result comes back granted. The lifecycle overrides also report their timing to the app-start
 * trace.
 */
package com.veldelor.stealthaudioplayer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.google.firebase.perf.metrics.AppStartTrace;

public class LaunchingActivity extends AppCompatActivity {

    /**
     * Arbitrary request code that ties the permission request to its result callback, so the two
     * places must use the same value.
     */
    private static final int REQUEST_CODE_STORAGE = 12345;
    int storagePermission;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Stamps the start of creation for the app-start trace before any setup work runs.
        AppStartTrace.setLauncherActivityOnCreateTime(LaunchingActivity.class.getName());
        super.onCreate(savedInstanceState);
        storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        // Only the denied path builds a UI; the granted path never calls setContentView, because
        // the activity closes at once.
        if(storagePermission!= PackageManager.PERMISSION_GRANTED) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            setContentView(R.layout.launching_activity);
            Button bGrantPermission=findViewById(R.id.bGrantPermission);
            bGrantPermission.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityCompat.requestPermissions(LaunchingActivity.this, new String[]
                            {Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE);
                }
            });
        }
        else//permission already granted, so start DrawerAndFragmentActivity directly
        {
            startActivity(new Intent(LaunchingActivity.this,DrawerAndFragmentActivity.class));
            // Finishing removes this gate from the back stack, so Back from the next screen does
            // not return here.
            finish();//finish this activity
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case REQUEST_CODE_STORAGE:{
                // An empty grantResults means the request was interrupted. In that case, and on a
                // denial, nothing happens and the button stays for another try.
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    startActivity(new Intent(LaunchingActivity.this,DrawerAndFragmentActivity.class));
                    finish();//finish this activity
                }
            }
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(LaunchingActivity.class.getName());
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(LaunchingActivity.class.getName());
        super.onStart();
    }
}
