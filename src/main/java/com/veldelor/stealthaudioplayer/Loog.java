/*
 * Verbose logging helpers that replace a null tag or message with placeholder text.
 */
package com.veldelor.stealthaudioplayer;

import android.util.Log;

class Loog {

    static void loog(String s){
        Log.v("tag",s !=null?s:"NULL");
    }

    static void loog(String tag,String s){
        Log.v(tag !=null?tag:"TAG",s !=null?s:"NULL");
    }
}
