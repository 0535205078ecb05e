/*
 * OK button on the finished-dialog builder in showFinishedDialog; pressing it sends the user to
 * the panorama viewer through openViewer.
 */
package com.jaltevo.scamera.ui.stitching;

import android.content.DialogInterface;

final class OpenResultsListener implements android.content.DialogInterface.OnClickListener
{

	final StitchPanoramaActivity activity;

	OpenResultsListener(StitchPanoramaActivity activity)
	{
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int whichButton)
	{
		this.activity.openViewer();
	}
}
