/*
 * Background task behind the reset-settings button, run while the settings activity's spinner is
 * showing. onPreExecute registers it as the current task and opens the load dialog. doInBackground
 * hands the task and the activity to FileStorage.exportFilesToGallery. onPostExecute closes the
 * spinner and clears the current-task reference. Unless the task was cancelled, it then shows a
 * completion message that names the panorama pictures directory.
 */
package com.jaltevo.scamera.ui.settings;

import android.app.AlertDialog;
import android.os.AsyncTask;

import com.jaltevo.scamera.R;
import com.jaltevo.scamera.storage.FileStorage;

final class ResetSettingsTask extends AsyncTask {
	final ResetSettingsClickListener clickListener;

	ResetSettingsTask(ResetSettingsClickListener resetSettingsClickListener) {
		super();
		clickListener = resetSettingsClickListener;
	}

	protected final Object doInBackground(Object[] args) {
		FileStorage.exportFilesToGallery(this, clickListener.preferences);
		return true;
	}

	protected final void onPostExecute(Object object) {
		super.onPostExecute(object);
		clickListener.preferences.hideLoadDialog();
		clickListener.preferences.mCurrentTask = null;
		if (!isCancelled()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(clickListener.preferences);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle(clickListener.preferences.getString(R.string.InstallDefaultSettingsTaskDone));
			// The done text is a format string whose placeholder is filled with the panorama
			// pictures directory.
			builder.setMessage(String.format(clickListener.preferences.getString(R.string.InstallDefaultSettingsMessageDone), FileStorage.getPanoramaPicturesDir()));
			builder.setPositiveButton(clickListener.preferences.getString(R.string.ok), new ResetSettingsOkListener(this));
			builder.show();
		}
	}

	protected final void onPreExecute() {
		super.onPreExecute();
		clickListener.preferences.mCurrentTask = this;
		clickListener.preferences.createLoadDialog(clickListener.preferences.getApplicationContext().getString(R.string.InstallDefaultSettingsTaskTitle));
	}
}
