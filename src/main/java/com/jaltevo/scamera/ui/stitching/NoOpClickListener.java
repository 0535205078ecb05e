/*
 * OK button of the rename-failed dialog; it does nothing, since pressing an AlertDialog button
 * already dismisses the dialog.
 */
package com.jaltevo.scamera.ui.stitching;

import android.content.DialogInterface;

final class NoOpClickListener implements android.content.DialogInterface.OnClickListener
{

	final StitchPanoramaActivity activity;

	NoOpClickListener(StitchPanoramaActivity activity)
	{
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int whichButton)
	{
	}
}
