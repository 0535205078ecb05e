/*
 * Handles the dialog's Yes answer by switching the preview's panorama mode on; the dialog closes
 * on its own after the click.
 */
package com.jaltevo.scamera.ui.camera;

import android.content.DialogInterface;

/**
 * Compass dialog Yes: the compass drives the capture.
 */
final class CompassPositiveListener implements DialogInterface.OnClickListener {

    final NewPanoramaActivity activity;

    CompassPositiveListener(NewPanoramaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.preview.setPanoramaRunning(true);
    }
}
