/*
 * Switches the preview into compass-driven capture and hides the compass button that started it.
 */
package com.jaltevo.scamera.ui.camera;

import android.view.View;

/**
 * The compass button of manual mode: from now on the compass drives the capture.
 */
final class CompassButtonListener implements View.OnClickListener {

    final NewPanoramaActivity activity;

    CompassButtonListener(NewPanoramaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.preview.setPanoramaRunning(true);
        activity.compassButton.setVisibility(View.INVISIBLE);
    }
}
