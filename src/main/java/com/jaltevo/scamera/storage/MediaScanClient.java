/*
 * Holds a list of paths and the scanner connection that calls back into it. Once connected, it
 * asks the scanner to scan each path as a JPEG and then disconnects. Callers fill paths and set
 * scanner before calling connect, since the callback reads both.
 */
package com.jaltevo.scamera.storage;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

final class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient
{
    public MediaScannerConnection scanner;
    public ArrayList<String> paths;

    MediaScanClient() {
        this.scanner = null;
        this.paths = new ArrayList<String>();
    }

    @Override
    public final void onMediaScannerConnected() {
        for (String path : paths) {
            final StringBuilder sb = new StringBuilder("Refreshing file a path:");
            sb.append(path);
            Log.d("Panorama_Camera", sb.toString());
            try {
                scanner.scanFile(path, "image/jpeg");
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        scanner.disconnect();
    }

    @Override
    public final void onScanCompleted(final String path, final Uri uri) {
    }
}
