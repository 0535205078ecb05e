/*
 * OK-button handler for the reset-settings completion dialog; it does nothing, so clicking only
 * closes the dialog.
 */
package com.jaltevo.scamera.ui.settings;

import android.content.DialogInterface;

final class ResetSettingsOkListener implements DialogInterface.OnClickListener {
	final ResetSettingsTask task;

	ResetSettingsOkListener(ResetSettingsTask resetSettingsTask) {
		task = resetSettingsTask;
	}

	public final void onClick(DialogInterface dialog, int which) {}
}
