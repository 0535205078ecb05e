/*
 * Dialog click handler that finishes the hosting panoramas activity when clicked, if the load
 * screen still has a host.
 */
package com.jaltevo.scamera.ui.actions.load;

import android.content.DialogInterface;

final class FinishClickListener implements DialogInterface.OnClickListener {
	final LoadPanoramaActivity activity;

	FinishClickListener(LoadPanoramaActivity activity){
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {		
		// The host reference may be null; in that case the click does nothing rather than
		// throwing.
		if (activity.mPanoramasActivity != null)
			activity.mPanoramasActivity.finish();
	}
}
