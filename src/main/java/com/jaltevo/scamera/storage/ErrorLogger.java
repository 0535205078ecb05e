/*
 * Logs an error message under a fixed tag, then prints where it was called.
 */
package com.jaltevo.scamera.storage;

import android.util.Log;

public final class ErrorLogger {
    public static void logError(final String msg) {
        Log.e("Panorama_Camera", msg);
        new Exception().printStackTrace();
    }
}
