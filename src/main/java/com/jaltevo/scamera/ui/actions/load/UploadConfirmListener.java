/*
 * Prepares an upload after the caption dialog's OK: stores the caption, chooses which image file
 * to send, loads the panorama metadata, then either asks for confirmation or shows the upload
 * error dialog. Results go into fields of the fragment rather than being returned.
 */
package com.jaltevo.scamera.ui.actions.load;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.jaltevo.scamera.R;
import com.jaltevo.scamera.storage.FileStorage;

import java.io.File;

final class UploadConfirmListener implements DialogInterface.OnClickListener {
    final LoadPanoramaActivity activity;
    private final EditText text;
    private final String fileName;

    UploadConfirmListener(LoadPanoramaActivity activity, EditText text, String fileName) {
        this.activity = activity;
        this.text = text;
        this.fileName = fileName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.m_Caption = text.getText().toString();

        boolean readyToUpload = true;
        // The HD picture is preferred; when it is missing the plain panorama picture is tried, and
        // if neither exists readyToUpload turns false.
        activity.m_UploadFilePath = FileStorage.getHdPicPath(fileName);
        String configFilePath = FileStorage.getConfigPath(fileName);
        // Loads angle, coverage and optional location into the fragment; failures there are only
        // printed, so the upload can still go ahead.
        activity.loadFromJsonObject(configFilePath);

        // Check if file exists
        if (!new File(activity.m_UploadFilePath).exists()) {
            activity.m_UploadFilePath = FileStorage.getPanoramaPicPath(fileName);
            if (!new File(activity.m_UploadFilePath).exists())
                readyToUpload = false;
        }

        if (readyToUpload) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity.getActivity());

            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.setTitle(activity.getString(R.string.confirm_upload_title));
            alertDialog.setMessage(activity.getString(R.string.confirm_upload));
            // The positive button starts the upload, while the negative one ends the flow without
            // uploading.
            alertDialog.setPositiveButton(activity.getString(R.string.ok),
                    new StartUploadListener(this));
            alertDialog.setNegativeButton(activity.getString(R.string.cancel),
                    new DismissListener(this));
            alertDialog.show();
        }
        else
        {
            activity.getActivity().showDialog(activity.DIALOG_UPLOAD_ERROR);
        }
    }
}
