/*
 * OK-button handler for the clear-cache confirmation; each click starts a new ClearCacheTask and
 * hands it the dialog listener so the task can reach the activity.
 */
package com.jaltevo.scamera.ui.settings;

import android.content.DialogInterface;

final class ConfirmClearListener implements DialogInterface.OnClickListener {
	final ClearCacheDialogListener clearCacheDialog;

	ConfirmClearListener(ClearCacheDialogListener requester) {
		clearCacheDialog = requester;
	}

	public final void onClick(DialogInterface dialog, int which) {
		new ClearCacheTask(clearCacheDialog).execute(new String[0]);
	}
}
