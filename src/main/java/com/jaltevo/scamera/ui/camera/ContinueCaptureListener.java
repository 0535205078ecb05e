/*
 * Positive button of the exit-confirmation dialog: it asks the preview to finish the panorama
 * instead of deleting the folder and closing the activity.
 */
package com.jaltevo.scamera.ui.camera;

import android.content.DialogInterface;

final class ContinueCaptureListener implements DialogInterface.OnClickListener {
    final NewPanoramaActivity activity;

    ContinueCaptureListener(NewPanoramaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.preview.finishPanorama();
    }
}
