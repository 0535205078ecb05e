/*
 * Click handler for the exposure button: it opens DIALOG_EXPOSURE, whose seek bar onPrepareDialog
 * resets to the preview's current compensation each time.
 */
package com.jaltevo.scamera.ui.camera;

import android.view.View;

final class ZoomButtonListener implements View.OnClickListener {
    final NewPanoramaActivity activity;

    ZoomButtonListener(NewPanoramaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.showDialog(NewPanoramaActivity.DIALOG_EXPOSURE);
    }
}
