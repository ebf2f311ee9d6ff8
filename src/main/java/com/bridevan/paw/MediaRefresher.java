package com.bridevan.paw;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Asks the media scanner to rescan one file or folder: connects on creation, scans once
 * connected and disconnects when the scan completes.
 */
public class MediaRefresher implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection connection;
    private File file;
    private String mimeType;

    public MediaRefresher(Context context, File file, String mimeType) {
        this.file = file;
        this.mimeType = mimeType;
        connection = new MediaScannerConnection(context, this);
        connection.connect();
    }

    public void onMediaScannerConnected() {
        connection.scanFile(file.getAbsolutePath(), mimeType);
    }

    public void onScanCompleted(String path, Uri uri) {
        connection.disconnect();
    }
}
