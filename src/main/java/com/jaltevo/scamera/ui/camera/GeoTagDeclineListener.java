/*
 * Negative button shared by the geotagging, GPS and location-warning dialogs: it goes on to the
 * compass check unless manual mode is set.
 */
package com.jaltevo.scamera.ui.camera;

import android.content.DialogInterface;

final class GeoTagDeclineListener implements DialogInterface.OnClickListener {
    final NewPanoramaActivity activity;

    GeoTagDeclineListener(NewPanoramaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (!activity.settings.getManualMode())
            activity.checkCompass();
    }
}
