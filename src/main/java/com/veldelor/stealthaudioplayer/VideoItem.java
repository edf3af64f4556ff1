package com.veldelor.stealthaudioplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

/**
 * One video file: the same metadata as Item, plus a frame of the video as its thumbnail.
 */
class VideoItem extends Item {

    VideoItem(String filePath) {
        super(filePath);
    }

    VideoItem(Context context, Uri uri) {
        super(context, uri);
    }

    /**
     * A frame of the video, or null when none can be made.
     */
    Bitmap getThumbnail(Context context) {
        MediaMetadataRetriever retriever = openRetriever(context);
        if (retriever == null) {
            return null;
        }
        Bitmap frame = retriever.getFrameAtTime();
        release(retriever);
        return frame;
    }
}
