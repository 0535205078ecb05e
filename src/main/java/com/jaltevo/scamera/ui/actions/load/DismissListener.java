/*
 * Negative-button handler for the upload confirmation dialog; its empty onClick ends the flow,
 * since no UploadTask is started.
 */
package com.jaltevo.scamera.ui.actions.load;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    final UploadConfirmListener confirmListener;

    DismissListener(UploadConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {}
}
