/*
 * Negative-button handler for the upload caption dialog; its empty onClick lets the dialog close
 * without starting anything.
 */
package com.jaltevo.scamera.ui.actions.load;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnClickListener {
    final LoadPanoramaActivity activity;

    CancelListener(LoadPanoramaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {}
}
