/*
 * Carries one percentage value, posted by updatePercent, onto the main thread and shows it in
 * percentText, for example 42 as "42%".
 */
package com.jaltevo.scamera.ui.stitching;

final class ProgressTextUpdater implements Runnable
{

	final StitchPanoramaActivity activity;

	private final int percent;

	ProgressTextUpdater(StitchPanoramaActivity activity, int percent)
	{
		this.activity = activity;
		this.percent = percent;
	}

	@Override
	public final void run()
	{
		this.activity.percentText.setText(new StringBuilder(String.valueOf(percent)).append("%").toString());
	}
}
