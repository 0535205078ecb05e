/*
 * Opens the first back-facing camera on the splash screen's background thread, stores one chosen
 * picture width and height per index 0 to 2 in PhotafSettings and releases the camera, all while
 * holding cameraLock. It then polls until ThreadConfigRenderer sets rendererReady or
 * stopCameraThread clears cameraLoopRunning, and parks on cameraLock.
 */
package com.jaltevo.scamera.ui.splashscreen;

import android.hardware.Camera;
import android.util.Log;

import com.jaltevo.scamera.storage.IntSize;
import com.jaltevo.scamera.storage.PictureSizeSelector;
import com.jaltevo.scamera.ui.settings.PhotafSettings;

import java.util.List;

final class CameraProbeTask implements Runnable
{

	final SplashScreenActivity activity;

	CameraProbeTask(SplashScreenActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		synchronized(this.activity.cameraLock)
		{
			Camera cam = null;
			try
			{
				cam = Camera.open();
				if(cam!=null)
				{
					List<Camera.Size> sizes = cam.getParameters().getSupportedPictureSizes();
					for(Camera.Size s : sizes)
					{
						Log.d("Panorama_Camera", "Supported Camera Picture Sizes:" + s.width + " " + s.height);
					}
					PhotafSettings photafSettings = new PhotafSettings(this.activity);
					// An exception here, such as one from a null size list, is caught below and
					// leaves the later indices unset.
					for(int i=0; i< 3; i++)
					{
						IntSize size = PictureSizeSelector.choosePictureSize(sizes, i);
						photafSettings.setCameraResWidth(i, size.width);
						photafSettings.setCameraResHeight(i, size.height);
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Released even when reading the sizes failed, so the camera screen can open it.
				if(cam!=null)
					cam.release();
			}
			while(this.activity.cameraLoopRunning && !this.activity.rendererReady )
			{
				// Wait until the OpenGL initialization has finished or the thread is stopped
				try
				{
					Thread.sleep(500);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			try
			{
				// wait() releases cameraLock, so stopCameraThread can take it and notify, and its
				// join returns once run ends.
				this.activity.cameraLock.wait();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
}
