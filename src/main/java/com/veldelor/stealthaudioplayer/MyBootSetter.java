/*
 * On each broadcast it receives, starts MyUniversalAppSupportService if the universalAppEnabled
 * flag in the "savedData" preferences is set. The flag defaults to false, so nothing starts until
 * it has been stored as true.
 */
package com.veldelor.stealthaudioplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class MyBootSetter extends BroadcastReceiver {
    public MyBootSetter() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Loog.loog("MyBootSetter: onReceive called");
            SharedPreferences savedData=context.getSharedPreferences("savedData",Context.MODE_PRIVATE);
            boolean universalAppEnabled=savedData.getBoolean("universalAppEnabled",false);
            if(universalAppEnabled){
                context.startService(new Intent(context,MyUniversalAppSupportService.class));
                Loog.loog("MyBootSetter: startService called");
            }
    }
}
