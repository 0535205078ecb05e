/*
 * Cancel-button handler for the load dialog; it asks the settings activity to cancel whichever
 * background task it currently holds.
 */
package com.jaltevo.scamera.ui.settings;

import android.content.DialogInterface;

final class CancelTaskClickListener implements DialogInterface.OnClickListener {
	final Preferences preferences;

	CancelTaskClickListener(Preferences loadMessage) {
		preferences = loadMessage;
	}

	public final void onClick(DialogInterface dialog, int which) {
		preferences.cancelCurrentTask();
	}
}
