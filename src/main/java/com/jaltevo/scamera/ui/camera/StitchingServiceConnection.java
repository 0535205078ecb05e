/*
 * Keeps three pieces of state in step: the activity's service reference, its serviceBound flag and
 * the preview's service. Connecting fills all three from the local binder. Disconnecting clears
 * all three, so the preview is given null as well.
 */
package com.jaltevo.scamera.ui.camera;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.quarirex.photaf.stitching.StitchingService;

/**
 * Hands the bound stitching service to the activity and its preview, which queue frames on it.
 */
final class StitchingServiceConnection implements ServiceConnection {

	final NewPanoramaActivity activity;

	StitchingServiceConnection(NewPanoramaActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		activity.stitchingService = ((StitchingService.LocalBinder) service).getService();
		activity.serviceBound = true;
		activity.preview.setStitchingService(activity.stitchingService);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		activity.stitchingService = null;
		activity.serviceBound = false;
		activity.preview.setStitchingService(null);
	}
}
