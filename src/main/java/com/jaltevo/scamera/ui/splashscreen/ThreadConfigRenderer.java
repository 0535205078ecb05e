/*
 * Renderer for the splash GLSurfaceView; its only work, in onSurfaceCreated, fills the shared
 * static hardwareInfo, stores a stitching thread count and sets rendererReady, which ends
 * CameraProbeTask's polling.
 */
package com.jaltevo.scamera.ui.splashscreen;

import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;

import com.quarirex.photaf.stitching.ImageStitcher;
import com.jaltevo.scamera.ui.settings.PhotafSettings;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class ThreadConfigRenderer implements GLSurfaceView.Renderer
{

	final SplashScreenActivity activity;

	ThreadConfigRenderer(SplashScreenActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onDrawFrame(GL10 gl)
	{
	}

	@Override
	public final void onSurfaceChanged(GL10 gl, int width, int height)
	{
	}

	@Override
	public final void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		PhotafSettings photafSettings = new PhotafSettings(this.activity);
		ImageStitcher.readHardwareInfo(SplashScreenActivity.hardwareInfo);
		
		Log.d("Panorama_Camera", "numberOfCores" + SplashScreenActivity.hardwareInfo.numberOfCores);
		Log.d("Panorama_Camera", "totalMemory" + SplashScreenActivity.hardwareInfo.totalMemory);
		Log.d("Panorama_Camera", "isNvidia" + SplashScreenActivity.hardwareInfo.isNvidia);
		// NVIDIA hardware, a Galaxy Nexus or any Samsung device gets a thread count equal to its
		// core count, but only for 2 or 4 cores; for example a Samsung with 8 cores makes no call
		// and keeps the stored value, while every other device stores 0.
		if (SplashScreenActivity.hardwareInfo.isNvidia||(Build.MODEL.equals("Galaxy Nexus")||(Build.MANUFACTURER.toLowerCase().contains("samsung"))))
		{
			if (SplashScreenActivity.hardwareInfo.numberOfCores==2)
			{
				photafSettings.setNumberOfThreads(2);
			}
			else if (SplashScreenActivity.hardwareInfo.numberOfCores==4)
			{
				photafSettings.setNumberOfThreads(4);
			}
		}
		else
		{
			photafSettings.setNumberOfThreads(0);
		}
		
		this.activity.rendererReady = true;
	}
}
