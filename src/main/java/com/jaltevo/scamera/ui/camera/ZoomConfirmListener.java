/*
 * Maps the seek bar position back to a compensation step. For example, a minimum of -2 and
 * progress 3 give +1, which is passed to setExposureCompensation.
 */
package com.jaltevo.scamera.ui.camera;

import android.content.DialogInterface;

/**
 * Applies the exposure chosen on the seek bar, which starts at the minimum compensation.
 */
final class ZoomConfirmListener implements DialogInterface.OnClickListener {

    final NewPanoramaActivity activity;

    ZoomConfirmListener(NewPanoramaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.preview.setExposureCompensation(
                activity.exposureSeekBar.getProgress() + activity.preview.minExposureCompensation);
    }
}
