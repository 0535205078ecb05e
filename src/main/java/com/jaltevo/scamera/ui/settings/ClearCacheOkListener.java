/*
 * OK-button handler for the clear-cache completion dialog; it does nothing, so clicking only
 * closes the dialog.
 */
package com.jaltevo.scamera.ui.settings;

import android.content.DialogInterface;

final class ClearCacheOkListener implements DialogInterface.OnClickListener {
	final ClearCacheTask task;

	ClearCacheOkListener(ClearCacheTask clearCacheTask) {
		task = clearCacheTask;
	}

	public final void onClick(DialogInterface dialog, int which) {}
}
