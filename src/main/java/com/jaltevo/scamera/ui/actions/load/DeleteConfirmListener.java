/*
 * Yes-button handler for the delete prompt built by deleteFileName; it starts a DeleteFileTask for
 * the folder name captured when the prompt was made.
 */
package com.jaltevo.scamera.ui.actions.load;

import android.content.DialogInterface;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final LoadPanoramaActivity activity;
    
    private final String fileName;

    DeleteConfirmListener(LoadPanoramaActivity activity, String fileName) {
        this.activity = activity;
        this.fileName = fileName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DeleteFileTask deleteTask = new DeleteFileTask(this);
        // DeleteFileTask reads only the first element of this array.
        deleteTask.execute(new String[] {fileName});
    }
}
