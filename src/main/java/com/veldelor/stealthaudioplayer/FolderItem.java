/*
 * Holds one row of a folder listing: a path, an optional display name, and flags marking it as a
 * directory, audio, video or an ad slot. Every flag starts false.
 */
package com.veldelor.stealthaudioplayer;

import com.google.android.gms.ads.NativeExpressAdView;

class FolderItem {
   private String fileName;
    private NativeExpressAdView adView;
    private String path;
    boolean isAdView = false;
    boolean adLoaded = false;
    boolean isDirectory = false;
    boolean isAudio = false;
    boolean isVideo = false;

    /**
     * Leaves fileName null and all flags false, so only the path is known.
     */
    FolderItem(String childPath) {
        path = childPath;
    }
    /**
     * Sets the name and the directory and audio flags; isVideo and the ad flags stay false.
     */
    FolderItem(String childPath, String childName, boolean isDir, boolean isMusicFile) {
        fileName = childName;
        path = childPath;
        isDirectory = isDir;
        isAudio = isMusicFile;
    }
    public String getFileName(){
        return fileName;
    }
    public String getPath(){
        return path;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    NativeExpressAdView getAdView(){
        return adView;
    }
}
