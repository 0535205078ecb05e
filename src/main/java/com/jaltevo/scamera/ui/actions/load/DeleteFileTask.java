/*
 * Deletes one saved folder on a background thread while the fragment's load dialog shows, then
 * refreshes the list on the UI thread. onPreExecute opens the dialog, doInBackground deletes and
 * reports progress, and onPostExecute closes the dialog and re-lists the folders.
 */
package com.jaltevo.scamera.ui.actions.load;

import android.os.AsyncTask;

import com.jaltevo.scamera.R;
import com.jaltevo.scamera.storage.FileStorage;

final class DeleteFileTask extends AsyncTask<String, Integer, Boolean> {
    final DeleteConfirmListener listener;

    DeleteFileTask(DeleteConfirmListener listener) {
        this.listener = listener;
    }

    private Boolean deleteFile(String[] folderNames) {
        try {
            publishProgress(0);
            FileStorage.deleteFolder(folderNames[0]);
            publishProgress(50);
            // The half-second pause keeps the dialog visible briefly; an interrupt only skips the
            // pause, and the result is still true.
            Thread.sleep(500);
            publishProgress(100);
        } catch (InterruptedException exception) {
            exception.printStackTrace();
        }

        return true;
    }

    @Override
    protected final Boolean doInBackground(String... folderNames) {
        return deleteFile(folderNames);
    }

    @Override
    protected final void onPostExecute(Boolean bool) {
        super.onPostExecute(bool);
        listener.activity.hideLoadDialog();
        listener.activity.checkIfNoSavedFiles();
        // Re-reads the folder list and rebuilds the adapter, which then restores the selection to
        // the m_LastPosition set when delete was chosen.
        listener.activity.populateListView();
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        listener.activity.createLoadDialog(
                listener.activity.getActivity().getApplicationContext().getString(R.string.delete_dialog_info));
    }

    @Override
    protected final void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        int progress = values[0];
        listener.activity.setLoadDialogProgress(progress);
    }
}
