/*
 * Runs one panorama upload off the UI thread. onPreExecute shows a progress dialog, doInBackground
 * passes the screen's file path, caption and optional coordinates to PanoramaUploader, and
 * onPostExecute hides the dialog and shows either the success or the error dialog. The outcome
 * travels through the uploadSucceeded field, because the task's own result is always null.
 */
package com.jaltevo.scamera.ui.actions.load;

import android.os.AsyncTask;

import com.jaltevo.scamera.R;
import com.jaltevo.scamera.ui.actions.upload.PanoramaUploader;

final class UploadTask extends AsyncTask {
	final LoadPanoramaActivity activity;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order.
	 */
	boolean uploadSucceeded;

	UploadTask(LoadPanoramaActivity activity) {
		super();
		uploadSucceeded = false;
		this.activity = activity;
	}

	protected final Object doInBackground(Object... params) {
		try {
			PanoramaUploader uploader = new PanoramaUploader();
			uploadSucceeded = uploader.uploadFile(
				activity.m_UploadFilePath, activity.m_Caption, activity.m_HasGeoPoint, activity.m_Longitude, activity.m_Latitude,
				activity.getActivity(), null);
		} catch (Exception e) {
			uploadSucceeded = false;
		}
		return null;
	}

	protected final void onPostExecute(Object result) {
		super.onPostExecute(result);
		activity.hideUploadDialog();
		if (uploadSucceeded)
			activity.getActivity().showDialog(activity.DIALOG_UPLOAD_SUCCESS);
		else
			activity.getActivity().showDialog(activity.DIALOG_UPLOAD_ERROR);
	}

	protected final void onPreExecute() {
		super.onPreExecute();
		activity.createUploadDialog(activity.getString(R.string.UploadProgress));
	}
}
