/*
 * Negative-button handler for the rename dialog in showRenameDialog; its empty onClick leaves the
 * folder name unchanged while the dialog closes.
 */
package com.jaltevo.scamera.ui.actions.load;

import android.content.DialogInterface;

final class CancelRenameListener implements DialogInterface.OnClickListener {
    final LoadPanoramaActivity activity;

    CancelRenameListener(LoadPanoramaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {}
}
