/*
 * Keeps the value label in step with the seek bar while it moves, using the same offset as
 * ZoomConfirmListener. For example, with a minimum of -2, progress 0 shows -2. Starting and
 * stopping a touch need no action.
 */
package com.jaltevo.scamera.ui.camera;

import android.widget.SeekBar;

/**
 * Shows the exposure compensation that the seek bar position stands for.
 */
final class ZoomSeekListener implements SeekBar.OnSeekBarChangeListener {

    final NewPanoramaActivity activity;

    ZoomSeekListener(NewPanoramaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        activity.exposureValueText.setText(Integer.toString(progress + activity.preview.minExposureCompensation));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
