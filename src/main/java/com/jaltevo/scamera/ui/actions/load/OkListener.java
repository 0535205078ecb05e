/*
 * Empty button handler for the upload-error dialog; pressing it only dismisses the dialog.
 */
package com.jaltevo.scamera.ui.actions.load;

import android.content.DialogInterface;

final class OkListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {}
}
