/*
 * An empty handler: the seek bar value is not applied, and dismissing is left to the dialog.
 */
package com.jaltevo.scamera.ui.camera;

import android.content.DialogInterface;

/**
 * Leaves the exposure as it was; the dialog closes itself.
 */
final class ZoomCancelListener implements DialogInterface.OnClickListener {

    final NewPanoramaActivity activity;

    ZoomCancelListener(NewPanoramaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
