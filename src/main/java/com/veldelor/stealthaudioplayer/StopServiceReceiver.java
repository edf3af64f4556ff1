/*
 * Turns a background service on or off from a boolean extra and saves the choice as
 * "universalAppEnabled" in the "savedData" preferences. When disabling, it posts a notification
 * whose Enable action broadcasts back to this same receiver with the extra set to true, so the two
 * branches form a loop between the off and on states.
 */
package com.veldelor.stealthaudioplayer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

public class StopServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing extra counts as false, so a broadcast without it turns the service off.
        boolean shouldStartService = intent.getBooleanExtra("shouldStartService", false);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);



            Loog.loog("StopServiceReceiver: onReceive called");
            SharedPreferences sharedPreferences = context.getSharedPreferences("savedData", Activity.MODE_PRIVATE);
            SharedPreferences.Editor spe = sharedPreferences.edit();
            spe.putBoolean("universalAppEnabled", shouldStartService);
            spe.apply();


        // The service is stopped in both branches; the enabling branch then starts it again.
        context.stopService(new Intent(context, MyUniversalAppSupportService.class));


        if (shouldStartService) {
            // Uses the same id as the notify call below, so enabling removes the notification that
            // an earlier disable posted.
            mNotificationManager.cancel(12345);

            context.startService(new Intent(context, MyUniversalAppSupportService.class));
        } else {
            Intent notificationIntent = new Intent(context, DrawerAndFragmentActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

            //this is the intent that enables the service again from the notification

            Intent intentHide = new Intent(context, StopServiceReceiver.class);

            intentHide.putExtra("shouldStartService", true);

            // FLAG_CANCEL_CURRENT cancels any matching earlier PendingIntent and builds a new one,
            // so the Enable action carries this intent's true extra.
            PendingIntent enableDisable = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intentHide, PendingIntent.FLAG_CANCEL_CURRENT);

            mNotificationManager.notify(12345,
                    new NotificationCompat.Builder(context).setContentTitle("Stealth Audio Player")
                            .setContentText("All apps will play audio through earpiece.")
                            .setContentIntent(pendingIntent)
                            .addAction(R.drawable.ic_folder_icon, "Enable", enableDisable)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setOngoing(false) //means that the user will be able to swipe it away to delete it
                            .setVisibility(Notification.VISIBILITY_SECRET) // means that it will be total hidden from lock screen
                            .build()
            );

        }

    }
}
