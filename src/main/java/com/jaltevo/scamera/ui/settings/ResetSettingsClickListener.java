/*
 * Click handler for the reset-settings button; each click starts a new ResetSettingsTask that
 * reaches the activity through this listener.
 */
package com.jaltevo.scamera.ui.settings;

import android.view.View;

final class ResetSettingsClickListener implements View.OnClickListener {
	final Preferences preferences;

	ResetSettingsClickListener(Preferences listItem) {
		preferences = listItem;
	}

	public final void onClick(View view) {
		new ResetSettingsTask(this).execute(new String[0]);
	}
}
