/*
 * Negative-button handler for the clear-cache confirmation; it does nothing, so clicking only
 * closes the dialog and no task is started.
 */
package com.jaltevo.scamera.ui.settings;

import android.content.DialogInterface;

final class ClearCacheCancelListener implements DialogInterface.OnClickListener {
	final ClearCacheDialogListener dialog;

	ClearCacheCancelListener(ClearCacheDialogListener requester) {
		dialog = requester;
	}

	public final void onClick(DialogInterface dialogInterface, int which) {}
}
