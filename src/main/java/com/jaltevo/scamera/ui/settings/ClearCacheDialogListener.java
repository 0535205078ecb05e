/*
 * Click handler for the clear-cache button that asks for confirmation before any file is touched.
 * It builds an alert dialog on the settings activity. The OK button starts the clearing task
 * through ConfirmClearListener, and the Cancel button does nothing. Both listeners get this
 * object, which is their route back to the activity.
 */
package com.jaltevo.scamera.ui.settings;

import android.app.AlertDialog;
import android.view.View;

import com.jaltevo.scamera.R;

final class ClearCacheDialogListener implements View.OnClickListener {
	final Preferences preferences;

	ClearCacheDialogListener(Preferences listItem) {
		preferences = listItem;
	}

	public final void onClick(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(preferences);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(preferences.getString(R.string.ClearCacheConfirmationTitle));
		builder.setMessage(preferences.getString(R.string.ClearCacheConfirmationMessage));
		builder.setPositiveButton(preferences.getString(R.string.ok), new ConfirmClearListener(this));
		builder.setNegativeButton(preferences.getString(R.string.Cancel), new ClearCacheCancelListener(this));
		builder.show();
	}
}
