/*
 * Runs each second on the Timer thread, recomputes elapsedMillis from the service's start time
 * (keeping the last value while unbound) and posts elapsedUpdater to update the label on the main
 * thread.
 */
package com.jaltevo.scamera.ui.stitching;

import java.util.TimerTask;

final class ElapsedTimeTask extends TimerTask
{

	final StitchPanoramaActivity activity;

	ElapsedTimeTask(StitchPanoramaActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		if(this.activity.stitchingService != null)
		{
			long start = this.activity.stitchingService.getStartTime();
			this.activity.elapsedMillis = System.currentTimeMillis()-start;
		}
		this.activity.elapsedHandler.post(this.activity.elapsedUpdater);
	}
}
