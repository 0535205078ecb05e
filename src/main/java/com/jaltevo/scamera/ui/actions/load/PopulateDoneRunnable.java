/*
 * Finishes a folder listing on the UI thread: closes the load dialog, then either shows the
 * no-saved-files dialog or fills the list.
 */
package com.jaltevo.scamera.ui.actions.load;

import android.widget.Toast;

import com.jaltevo.scamera.R;

final class PopulateDoneRunnable implements Runnable {
    final PopulateRunnable parent;
    private final String[] names;

    PopulateDoneRunnable(PopulateRunnable parent, String[] names) {
        this.parent = parent;
        this.names = names;
    }

    @Override
    public final void run() {
        parent.activity.hideLoadDialog();
        // A null host means the fragment was detached during listing, so the result is dropped.
        if (parent.activity.mPanoramasActivity != null) {
            if (names.length == 0) {
                parent.activity.mPanoramasActivity.showDialog(parent.activity.DIALOG_NO_SAVED_FILES);
            } else {
                parent.activity.populateAdapter(names);
                // Duration 1 is Toast.LENGTH_LONG; the toast is stored so onPause can cancel it.
                parent.activity.mLongPressToast = Toast.makeText(parent.activity.mPanoramasActivity.getApplicationContext(),
                        parent.activity.getString(R.string.long_press_edit_list), 1);
                parent.activity.mLongPressToast.show();
            }
        }
    }
}
