/*
 * Positive button of the geotagging prompt: it starts location updates on the preview and then
 * checks the GPS provider. If GPS is off, it shows the GPS info dialog and clears gpsAvailable,
 * which skips the compass check below. showDialog does not block, so that check runs right after
 * the dialog appears.
 */
package com.jaltevo.scamera.ui.camera;

import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;

final class GeoTagAcceptListener implements DialogInterface.OnClickListener {
    final NewPanoramaActivity activity;

    GeoTagAcceptListener(NewPanoramaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.preview.startLocationUpdates();
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // A null LocationManager skips this test and leaves gpsAvailable as it was.
        if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            activity.showDialog(NewPanoramaActivity.DIALOG_GPS_INFO);
            activity.gpsAvailable = false;
        }

        // If compasss selected and GPS available, we can continue to test if compasss is available.
        if (activity.gpsAvailable && !activity.settings.getManualMode())
            activity.checkCompass();
    }
}
