/*
 * Receives the bind result for StitchPanoramaActivity and keeps its stitchingService and
 * serviceBound fields in step with the connection.
 */
package com.jaltevo.scamera.ui.stitching;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.quarirex.photaf.stitching.StitchingService;

final class StitchServiceConnection implements ServiceConnection
{

	final StitchPanoramaActivity activity;

	StitchServiceConnection(StitchPanoramaActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		// loadExtras must follow the assignment, since it calls the service without a null check.
		this.activity.stitchingService = ((StitchingService.LocalBinder) service).getService();
		this.activity.serviceBound = true;
		this.activity.loadExtras();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		// Same monitor that onPause and onResume hold while using the service.
		synchronized(this.activity)
		{
			this.activity.stitchingService = null;
		}
		this.activity.serviceBound = false;
		if(!this.activity.dialogShown)
			this.activity.finish();
	}
}
