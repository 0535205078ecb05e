/*
 * Launches the system location settings for a result under request code SHOW_SETTINGS, so the
 * activity can recognise the return in onActivityResult.
 */
package com.jaltevo.scamera.ui.camera;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Opens the system location settings; onActivityResult and onResume follow up on the return.
 */
final class WarningConfirmListener implements DialogInterface.OnClickListener {

    final NewPanoramaActivity activity;

    WarningConfirmListener(NewPanoramaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                NewPanoramaActivity.SHOW_SETTINGS);
    }
}
