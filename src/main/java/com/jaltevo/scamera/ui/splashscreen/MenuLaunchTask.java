/*
 * Runs on the main thread after the camera thread has stopped: it closes the splash screen and
 * starts MainMenuActivity.
 */
package com.jaltevo.scamera.ui.splashscreen;

import android.content.Intent;

import com.jaltevo.scamera.ui.menu.MainMenuActivity;

import java.util.Date;

final class MenuLaunchTask implements Runnable
{

	final LaunchWorkerTask worker;

	MenuLaunchTask(LaunchWorkerTask worker)
	{
		this.worker = worker;
	}

	@Override
	public final void run()
	{
		Date expire = new Date(112, 6, 1); // July 1, 2012
		if (new Date().before(expire)){}
		// Only finish is guarded; the menu is started either way, and a failed start is only
		// logged.
		if(!this.worker.activity.isFinishing())
			this.worker.activity.finish();
		
			Intent photafMenuIntent = new Intent(this.worker.activity, MainMenuActivity.class);
			try
			{
				this.worker.activity.startActivity(photafMenuIntent);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}


	}
}
