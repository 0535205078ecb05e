/*
 * OK-button handler of the upload confirmation; it starts an UploadTask for the fragment after
 * UploadConfirmListener has filled the fragment's upload fields.
 */
package com.jaltevo.scamera.ui.actions.load;

import android.content.DialogInterface;

final class StartUploadListener implements DialogInterface.OnClickListener {
    final UploadConfirmListener confirmListener;

    StartUploadListener(UploadConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UploadTask uploadTask = new UploadTask(confirmListener.activity);
        uploadTask.execute(null, null, null);
    }
}
