/*
 * Cross-fades the two stacked labels each time ProgressTimerTask posts it: the label fading in
 * gets the next of five step texts while the other fades out.
 */
package com.jaltevo.scamera.ui.stitching;

import android.os.Build;
import android.widget.TextView;

import com.jaltevo.scamera.R;

final class TextAnimationTask implements Runnable
{

	final StitchPanoramaActivity activity;

	TextAnimationTask(StitchPanoramaActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		this.activity.showFirst = !this.activity.showFirst;
		this.activity.animationStep++;
		if(this.activity.animationStep > 4)
		{
			this.activity.animationStep = 0;
		}
		// From showFirst true and step 0, the first run yields step 1 on the secondary label
		// (stitch_step_2, fading in); the next gives the primary stitch_step_3.
		TextView textView = this.activity.primaryText;
		if(!this.activity.showFirst)
			textView = this.activity.secondaryText;
		switch(this.activity.animationStep)
		{
		case 0:
			textView.setText(R.string.stitch_step_1);
			break;
		case 1:
			textView.setText(R.string.stitch_step_2);
			break;
		case 2:
			textView.setText(R.string.stitch_step_3);
			break;
		case 3:
			textView.setText(R.string.stitch_step_4);
			break;
		case 4:
			textView.setText(R.string.stitch_step_5);
			break;
		}
		// The two animation objects are shared, so any run still going is stopped before reuse;
		// cancel exists only from API 8.
		if(Build.VERSION.SDK_INT >= 8)
		{
			this.activity.fadeIn.cancel();
			this.activity.fadeOut.cancel();
		}
		else
		{
			this.activity.fadeIn.reset();
			this.activity.fadeOut.reset();
		}
		this.activity.primaryText.clearAnimation();
		this.activity.secondaryText.clearAnimation();
		// Full alpha on both, so the animations alone decide what shows.
		this.activity.primaryText.setAlpha(1.0f);
		this.activity.secondaryText.setAlpha(1.0f);
		if(!this.activity.showFirst)
		{
			this.activity.secondaryText.startAnimation(this.activity.fadeIn);
			this.activity.primaryText.startAnimation(this.activity.fadeOut);
		}
		else
		{
			this.activity.primaryText.startAnimation(this.activity.fadeIn);
			this.activity.secondaryText.startAnimation(this.activity.fadeOut);
		}
	}
}
