/*
 * Writes whole elapsed seconds into elapsedFormat; integer division truncates, so 4999 ms shows as
 * 4.
 */
package com.jaltevo.scamera.ui.stitching;

final class ElapsedTimeUpdater implements Runnable
{

	final StitchPanoramaActivity activity;

	ElapsedTimeUpdater(StitchPanoramaActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		this.activity.elapsedText.setText(String.format(this.activity.elapsedFormat, this.activity.elapsedMillis / 1000));
	}
}
