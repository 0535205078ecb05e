/*
 * Handles the Done button. Every step after the press belongs to stopPanorama on the preview.
 */
package com.jaltevo.scamera.ui.camera;

import android.view.View;

/**
 * Done: ends the capture with the frames taken so far.
 */
final class StitchButtonListener implements View.OnClickListener {

    final NewPanoramaActivity activity;

    StitchButtonListener(NewPanoramaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.preview.stopPanorama();
    }
}
