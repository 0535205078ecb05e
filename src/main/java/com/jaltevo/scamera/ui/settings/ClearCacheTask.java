/*
 * Deletes cached picture files for every folder FileStorage lists, while the settings activity
 * shows a cancelable spinner. onPreExecute registers the task as the activity's current task and
 * opens the load dialog. doInBackground removes the files off the UI thread. onPostExecute then
 * closes the spinner, reports completion and clears the current-task reference.
 */
package com.jaltevo.scamera.ui.settings;

import android.app.AlertDialog;
import android.os.AsyncTask;

import com.jaltevo.scamera.R;
import com.jaltevo.scamera.storage.FileStorage;

import java.io.File;

final class ClearCacheTask extends AsyncTask {
	final ClearCacheDialogListener dialogListener;

	ClearCacheTask(ClearCacheDialogListener clearCacheDialog) {
		super();
		dialogListener = clearCacheDialog;
	}

	protected final Object doInBackground(Object[] args) {
		String[] list = FileStorage.listFolderNames();
		for (String fileName : list) {
			// Cancellation is checked only once per folder, so a cancel takes effect before the
			// next folder starts, never partway through one.
			if (isCancelled()) {
				break;
			}

		            // Probes picture indices 0 through 29 in each folder and deletes the files
		            // that exist; indices from 30 up are never looked at.
		            for (int i = 0; i < 30; i++) {
		                String picPath = FileStorage.getPhotafPicPath(fileName, i);
		                File file = new File(picPath);
		                if (file.exists())
		                {
		                    file.delete();
		                }
		            }
		        }
		return true;
	}

	protected final void onPostExecute(Object object) {
		super.onPostExecute(object);
		dialogListener.preferences.hideLoadDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogListener.preferences);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(dialogListener.preferences.getString(R.string.ClearCacheTaskDone));
		builder.setMessage(dialogListener.preferences.getString(R.string.ClearCacheMessageDone));
		builder.setPositiveButton(dialogListener.preferences.getString(R.string.ok), new ClearCacheOkListener(this));
		builder.show();
		dialogListener.preferences.mCurrentTask = null;
	}

	protected final void onPreExecute() {
		super.onPreExecute();
		dialogListener.preferences.mCurrentTask = this;
		dialogListener.preferences.createLoadDialog(dialogListener.preferences.getApplicationContext().getString(R.string.ClearCacheInProgress));
	}
}
