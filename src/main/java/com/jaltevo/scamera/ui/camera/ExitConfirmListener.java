/*
 * Negative button of the exit-confirmation dialog: it deletes the saved folder when a name is set
 * (an empty string means none), cancels stitching and then finishes the activity.
 */
package com.jaltevo.scamera.ui.camera;

import android.content.DialogInterface;

import com.jaltevo.scamera.storage.FileStorage;

final class ExitConfirmListener implements DialogInterface.OnClickListener {
    final NewPanoramaActivity activity;

    ExitConfirmListener(NewPanoramaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (!activity.savedFileName.equals(""))
            FileStorage.deleteFolder(activity.savedFileName);
        activity.preview.cancelStitching();
        activity.finish();
    }
}
