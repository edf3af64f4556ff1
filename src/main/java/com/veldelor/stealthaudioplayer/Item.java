package com.veldelor.stealthaudioplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.ads.NativeExpressAdView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * One audio file, given by a path or a Uri, with the metadata read from it. Title and artist are
 * never null: the file name stands for a missing title and empty text for a missing artist or
 * album. The duration is in ms as text, or null when the file does not say.
 */
class Item {
    private String title, artist, album, duration;
    private String filePath;
    private Uri uri;
    private boolean fileCanBeRead = false;
    private NativeExpressAdView adView;
    boolean isAdView = false;
    boolean adLoaded = false;

    Item(String filePath) {
        this.filePath = filePath;
        this.uri = Uri.fromFile(new File(filePath));
        readMetadata(null);
    }

    /**
     * A file Uri is read through its path, like Item(String); any other Uri through the context.
     */
    Item(Context context, Uri uri) {
        this.uri = uri;
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            filePath = uri.getPath();
        }
        readMetadata(context);
    }

    private void readMetadata(Context context) {
        if (filePath != null && !(new File(filePath).isFile() && new File(filePath).canRead())) {
            Loog.loog("Item", "cannot read " + filePath);
        } else {
            MediaMetadataRetriever retriever = openRetriever(context);
            if (retriever != null) {
                fileCanBeRead = true;
                title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                release(retriever);
            }
        }
        if (TextUtils.isEmpty(title)) {
            title = filePath != null ? new File(filePath).getName() : uri.getLastPathSegment();
        }
        if (artist == null) {
            artist = "";
        }
        if (album == null) {
            album = "";
        }
    }

    /**
     * Returns a retriever set to this file, or null when it cannot be opened. The caller releases
     * it.
     */
    MediaMetadataRetriever openRetriever(Context context) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (filePath != null) {
                retriever.setDataSource(filePath);
            } else {
                retriever.setDataSource(context, uri);
            }
            return retriever;
        } catch (RuntimeException e) {
            Loog.loog("Item", "cannot open " + uri + ": " + e);
            release(retriever);
            return null;
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            Loog.loog("Item", "release: " + e);
        }
    }

    /**
     * The picture embedded in the file (album art), or null when there is none.
     */
    Bitmap getContactImageBitmap(Context context) {
        MediaMetadataRetriever retriever = openRetriever(context);
        if (retriever == null) {
            return null;
        }
        byte[] picture = retriever.getEmbeddedPicture();
        release(retriever);
        return picture == null ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length);
    }

    /**
     * For example "187000" gives "3:07". Null or text that is no number gives "0:00".
     */
    String getFormattedDuration(String ms) {
        long millis;
        try {
            millis = Long.parseLong(ms);
        } catch (NumberFormatException e) {
            return "0:00";
        }
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    boolean getFileCanBeRead() {
        return fileCanBeRead;
    }

    String getTitle() {
        return title;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getDuration() {
        return duration;
    }

    Uri getUri() {
        return uri;
    }

    String getFilePath() {
        return filePath;
    }

    NativeExpressAdView getAdView() {
        return adView;
    }

    // A null leaves the value read from the file in place.
    void setTitle(String title) {
        if (title != null) {
            this.title = title;
        }
    }

    void setArtist(String artist) {
        if (artist != null) {
            this.artist = artist;
        }
    }

    void setAlbum(String album) {
        if (album != null) {
            this.album = album;
        }
    }

    void setDuration(String duration) {
        if (duration != null) {
            this.duration = duration;
        }
    }
}
