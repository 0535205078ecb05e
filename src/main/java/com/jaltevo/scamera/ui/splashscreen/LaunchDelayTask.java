/*
 * Fired after the splash delay; starts LaunchWorkerTask on a new thread so its blocking join stays
 * off the main thread.
 */
package com.jaltevo.scamera.ui.splashscreen;

final class LaunchDelayTask implements Runnable
{

	final SplashScreenActivity activity;

	LaunchDelayTask(SplashScreenActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		(new Thread(new LaunchWorkerTask(this.activity))).start();
	}
}
