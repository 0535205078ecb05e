/*
 * Dialog button handler that finishes the host activity holding the fragment, so the whole screen
 * closes rather than only the dialog.
 */
package com.jaltevo.scamera.ui.actions.load;

import android.content.DialogInterface;

final class FinishActivityListener implements DialogInterface.OnClickListener {
    final LoadPanoramaActivity activity;

    FinishActivityListener(LoadPanoramaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.getActivity().finish();
    }
}
