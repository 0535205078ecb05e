/*
 * Dialog click handler that forwards a click to the host activity's noSavedFiles call, if the load
 * screen still has a host.
 */
package com.jaltevo.scamera.ui.actions.load;

import android.content.DialogInterface;

final class NoSavedFilesClickListener implements DialogInterface.OnClickListener {
	final LoadPanoramaActivity activity;

	NoSavedFilesClickListener(LoadPanoramaActivity activity){
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// A null host makes the click a no-op.
		if (activity.mPanoramasActivity != null)
			activity.mPanoramasActivity.noSavedFiles();
	}
}
