/*
 * Negative button of the compass dialog: it points the arrow right, takes the preview out of
 * panorama-running mode and shows the compass button.
 */
package com.jaltevo.scamera.ui.camera;

import android.content.DialogInterface;
import android.view.View;

final class CompassDeniedListener implements DialogInterface.OnClickListener {
    final NewPanoramaActivity activity;

    CompassDeniedListener(NewPanoramaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.setDirection(ArrowDirection.DirectionGoRight);
        activity.preview.setPanoramaRunning(false);
        activity.compassButton.setVisibility(View.VISIBLE);
    }
}
