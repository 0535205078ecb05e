/*
 * Dialog button listener that closes the splash screen; finish there also stops the camera probe
 * thread.
 */
package com.jaltevo.scamera.ui.splashscreen;

import android.content.DialogInterface;

final class FinishOnClickListener implements android.content.DialogInterface.OnClickListener 
{

	final SplashScreenActivity activity;

	FinishOnClickListener(SplashScreenActivity activity)
	{
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int whichButton) 
	{
		this.activity.finish();
	}
}
