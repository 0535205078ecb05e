package com.jaltevo.scamera.ui.camera;

import android.view.View;

/**
 * Attached to the white balance button; each click calls cycleWhiteBalance on the preview.
 */
final class ShutterClickListener implements View.OnClickListener {	
    final NewPanoramaActivity activity;

    ShutterClickListener(NewPanoramaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.preview.cycleWhiteBalance();
    }
}
