/*
 * Timer task fired every 4500 ms that posts TextAnimationTask to elapsedHandler, so the label
 * cross-fade runs on the main thread.
 */
package com.jaltevo.scamera.ui.stitching;

import java.util.TimerTask;

final class ProgressTimerTask extends TimerTask
{

	final StitchPanoramaActivity activity;

	ProgressTimerTask(StitchPanoramaActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		this.activity.elapsedHandler.post(this.activity.animationTask);
	}
	
}
