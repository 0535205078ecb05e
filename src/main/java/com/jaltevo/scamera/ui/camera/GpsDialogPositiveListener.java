/*
 * Chains two dialogs: Yes on the GPS question opens DIALOG_LOC_WARNING rather than going straight
 * to the settings.
 */
package com.jaltevo.scamera.ui.camera;

import android.content.DialogInterface;

/**
 * GPS is off, Yes: warns before opening the location settings.
 */
final class GpsDialogPositiveListener implements DialogInterface.OnClickListener {

    final NewPanoramaActivity activity;

    GpsDialogPositiveListener(NewPanoramaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showDialog(NewPanoramaActivity.DIALOG_LOC_WARNING);
    }
}
