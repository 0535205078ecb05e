/*
 * Stops and joins the camera probe thread, then posts MenuLaunchTask to mainHandler, which was
 * created on the main thread, to open the menu there.
 */
package com.jaltevo.scamera.ui.splashscreen;

final class LaunchWorkerTask implements Runnable
{

	final SplashScreenActivity activity;

	LaunchWorkerTask(SplashScreenActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		this.activity.stopCameraThread();
		this.activity.mainHandler.post(new MenuLaunchTask(this));
	}
}
