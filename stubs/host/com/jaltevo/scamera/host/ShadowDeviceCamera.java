package com.jaltevo.scamera.host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's camera: as Robolectric's, but focusing succeeds at once, and each picture is a real
 * JPEG (Device.scene), numbered from 0 in each run, handed over on the main thread 300 ms after
 * the shutter, as a real camera takes a while to expose and encode.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {

	public static int picturesTaken = 0;

	@RealObject
	private Camera camera;

	@Resetter
	public static void resetPictures() {
		picturesTaken = 0;
	}

	@Implementation
	protected void autoFocus(Camera.AutoFocusCallback callback) {
		callback.onAutoFocus(true, camera);
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			if (shutter != null)
				shutter.onShutter();
			if (jpeg != null)
				jpeg.onPictureTaken(Device.scene(picturesTaken++), camera);
		}, 300);
	}
}
