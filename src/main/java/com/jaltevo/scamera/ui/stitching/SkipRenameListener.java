/*
 * Cancel button of the rename dialog: opens the viewer with the folder name left as it was.
 */
package com.jaltevo.scamera.ui.stitching;

import android.content.DialogInterface;

final class SkipRenameListener implements android.content.DialogInterface.OnClickListener
{

	final StitchPanoramaActivity activity;

	SkipRenameListener(StitchPanoramaActivity activity)
	{
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int id)
	{
		this.activity.openViewer();
	}
}
