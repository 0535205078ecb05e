/*
 * Dialog click handler that keeps a reference to the load screen but whose onClick body is empty,
 * so a click runs no code of its own.
 */
package com.jaltevo.scamera.ui.actions.load;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
	final LoadPanoramaActivity activity;

	DismissClickListener(LoadPanoramaActivity activity){
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
