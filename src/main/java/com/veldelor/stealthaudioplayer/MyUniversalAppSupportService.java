/*
 * Keeps audio routed to the earpiece while enabled, by holding transient voice-call audio focus,
 * setting communication mode and turning the speakerphone off. Start intents with a
 * "shouldStartService" extra switch between enabled and disabled. The state is saved as
 * "universalAppEnabled" in the "savedData" preferences, and each state posts a notification whose
 * action starts this service with the opposite value. While enabled on a device with telephony, a
 * call-state listener gives up the routing during a call and reapplies it when the line is idle.
 * onDestroy releases focus, restores normal mode and stops following the call state.
 */
package com.veldelor.stealthaudioplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class MyUniversalAppSupportService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Every focusChange value, gains included, gets the same handling, so the routing is reapplied
     * whatever the change was. The listener is only passed to requestAudioFocus after audioManager
     * is assigned, so the field is set when this runs.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Loog.loog("onAudioFocusChange: called");
            Loog.loog("onAudioFocusChange: focusChange = " + focusChange);
                // Take focus straight back so audio keeps going to the earpiece
                audioManager.abandonAudioFocus(this);
                audioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(false);
        }
    };


    /**
     * Assigned again on each enable; onDestroy checks it for null because a start that only
     * disables never sets it.
     */
    AudioManager audioManager;
    /**
     * Must be assigned before haveTelephony is called, since that method reads it.
     */
    PackageManager pm;
    /**
     * Left null on devices without telephony, which is how onDestroy knows there is no listener to
     * remove.
     */
    TelephonyManager tm;
    /**
     * Kept in a field so a later enable or onDestroy can unregister this exact listener.
     */
    PhoneStateListener phoneStateListener;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Loog.loog("onStartCommand called");

        SharedPreferences sharedPreferences = getSharedPreferences("savedData",MODE_PRIVATE);

        // A sticky restart delivers a null intent, which takes the enable path below.
        Bundle extras = intent != null ? intent.getExtras() : null;

        // START_STICKY asks the system to recreate the service while it is enabled; disabling
        // switches to START_NOT_STICKY so a stopped service stays stopped.
        int returnValue = START_STICKY;

        if ( extras != null ) {

            Loog.loog("extras != null");

            // Extras without this key default to true, so any start with extras enables unless it
            // passes false.
            boolean shouldStartService = extras.getBoolean("shouldStartService", true);

            Loog.loog("shouldStartService = " + shouldStartService);

            if ( shouldStartService ) {
                SharedPreferences.Editor spe = sharedPreferences.edit();

                // Only this path writes true; the null-extras path enables without touching the
                // saved flag.
                spe.putBoolean("universalAppEnabled", true);
                spe.apply();
                startServiceAndShowDisableNotification(sharedPreferences);
            } else {
                stopServiceAndShowEnableNotification(sharedPreferences);
                returnValue = START_NOT_STICKY;
            }
        } else {
            Loog.loog("extras == null");
            startServiceAndShowDisableNotification(sharedPreferences);
        }

        return returnValue;
    }


    /**
     * Saves the disabled state, posts a dismissible notification whose "Enable" action restarts
     * the service with true, then calls stopSelf, which leads to onDestroy undoing the routing.
     */
    private void stopServiceAndShowEnableNotification(SharedPreferences sharedPreferences) {

        SharedPreferences.Editor spe = sharedPreferences.edit();

        spe.putBoolean("universalAppEnabled", false);
        spe.apply();

        Intent notificationIntent = new Intent(this, DrawerAndFragmentActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Intent intentHide = new Intent(this, MyUniversalAppSupportService.class);
        intentHide.putExtra("shouldStartService", true);

        // The request code is the current time cut to an int, so each call normally gets a new
        // PendingIntent; FLAG_CANCEL_CURRENT replaces one that shares the code.
        PendingIntent hide = PendingIntent.getService(this, (int) System.currentTimeMillis(), intentHide, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle("Stealth Audio Player")
                .setContentText("All apps will play audio through earpiece.")
                .setContentIntent(pendingIntent)
                .addAction(R.drawable.ic_all_inclusive_white_24dp, "Enable", hide)
                .setSmallIcon(R.drawable.ic_all_inclusive_white_24dp)
                .setOngoing(false)
                .setVisibility(Notification.VISIBILITY_SECRET);

        builder.setPriority(Notification.PRIORITY_MIN);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Id 12345 is separate from the foreground id 55555; enabling cancels it by this id.
        mNotificationManager.notify(12345, builder.build());


        stopSelf();
    }

    /**
     * Runs on every enable start, so repeated starts reapply the routing and swap in a new call
     * listener.
     */
    private void startServiceAndShowDisableNotification(SharedPreferences sharedPreferences) {

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        mNotificationManager.cancel(12345);

            // Defaults to true; when false the service keeps running without a foreground
            // notification.
            if (sharedPreferences.getBoolean("shouldShowPermanentNotification", true)) {
                Intent notificationIntent = new Intent(this, DrawerAndFragmentActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                        notificationIntent, 0);

                Intent intentShow = new Intent(this, MyUniversalAppSupportService.class);
                intentShow.putExtra("shouldStartService", false);

                // The "Disable" action sends false, which takes the stop path in onStartCommand.
                PendingIntent show = PendingIntent.getService(this, (int) System.currentTimeMillis(), intentShow, PendingIntent.FLAG_CANCEL_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setContentTitle("Stealth Audio Player")
                        .setContentText("All apps will play audio through earpiece.")
                        .setContentIntent(pendingIntent)
                        .addAction(R.drawable.ic_all_inclusive_white_24dp, "Disable", show)
                        .setSmallIcon(R.drawable.ic_all_inclusive_white_24dp)
                        .setOngoing(true)
                        .setVisibility(Notification.VISIBILITY_SECRET);

                builder.setPriority(Notification.PRIORITY_MIN);

                startForeground(55555, builder.build());
            }



        pm = this.getPackageManager();



        if (haveTelephony()) {
            tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

            // A start of the running service replaces its listener instead of adding a second one.
            if ( phoneStateListener != null ) {
                tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            phoneStateListener = new PhoneStateListener(){

                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    super.onCallStateChanged(state, incomingNumber);

                    if ( audioManager != null ) {
                        // Idle reapplies the routing; ringing or an active call gives up focus and
                        // sets ringtone mode until the line is idle again.
                        if ( state == TelephonyManager.CALL_STATE_IDLE ) {
                            audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            audioManager.setSpeakerphoneOn(false);
                        } else {
                            audioManager.abandonAudioFocus(afChangeListener);
                            audioManager.setMode(AudioManager.MODE_RINGTONE);
                        }
                    }
                }
            };
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } else {
            tm = null;
        }

        // On the first enable the call listener is registered before this assignment, which is why
        // it checks audioManager for null.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if ( audioManager != null ) {
            audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
        }
    }

    @Override
    public void onDestroy() {
        // Null when the service only ever ran the disable path.
        if ( audioManager != null ) {
            audioManager.abandonAudioFocus(afChangeListener);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        // Stops following the call state, so a call after disabling leaves the routing alone.
        if ( tm != null ) {
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }

    public boolean haveTelephony(){

        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

}
