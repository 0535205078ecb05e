/*
 * Handles the shutter button: it takes a manual shot only while the compass-driven panorama is not
 * running, and during such a run the press does nothing.
 */
package com.jaltevo.scamera.ui.camera;

import android.view.View;

/**
 * The shutter button takes a picture while the compass does not drive the capture, as the camera key does.
 */
final class CaptureClickListener implements View.OnClickListener {

    final NewPanoramaActivity activity;

    CaptureClickListener(NewPanoramaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if (!activity.preview.isPanoramaRunning())
            activity.preview.takePicture();
    }
}
