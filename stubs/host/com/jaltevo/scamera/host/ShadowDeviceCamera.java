package com.jaltevo.scamera.host;

import android.app.Application;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's camera: as Robolectric's, but focusing succeeds at once, and each picture is a real
 * JPEG (Device.scene), numbered from 0 in each run, handed over on the main thread 300 ms after
 * the shutter, as a real camera takes a while to expose and encode. As on a device, one user at a
 * time holds it: open fails until that one releases it, or the app's run (a test) ends.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {

	public static int picturesTaken = 0;

	/** The camera opened and not yet released, if any, and the app run that opened it. */
	public static Camera inUse = null;
	private static Application inUseBy = null;

	@RealObject
	private Camera camera;

	@Resetter
	public static void resetPictures() {
		picturesTaken = 0;
	}

	@Implementation
	protected static Camera open() {
		if (inUse != null && inUseBy == RuntimeEnvironment.getApplication())
			throw new RuntimeException("Fail to connect to camera service");
		inUseBy = RuntimeEnvironment.getApplication();
		return inUse = ShadowCamera.open();
	}

	@Override
	@Implementation
	protected void release() {
		super.release();
		if (inUse == camera)
			inUse = null;
	}

	@Implementation
	protected void autoFocus(Camera.AutoFocusCallback callback) {
		// Success is reported at once, inside this call, whereas Android reports focus later
		// through the callback and may report failure.
		callback.onAutoFocus(true, camera);
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		// The raw callback is never called here, while Android calls it.
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			if (shutter != null)
				shutter.onShutter();
			if (jpeg != null)
				jpeg.onPictureTaken(Device.scene(picturesTaken++), camera);
		}, 300);
	}
}
