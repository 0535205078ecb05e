/*
 * Posted with a delay by the activity's hint methods to hide the hint text; it is one shared
 * instance, so it can be cancelled.
 */
package com.jaltevo.scamera.ui.camera;

import android.view.View;

final class HideHintRunnable implements Runnable {
    final NewPanoramaActivity activity;

    HideHintRunnable(NewPanoramaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.hintText.setVisibility(View.INVISIBLE);
    }
}
