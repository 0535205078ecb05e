/*
 * Forwards the JPEG bytes to takePictureAsync with three angles read from the preview when the
 * callback runs, not when the shot was requested.
 */
package com.jaltevo.scamera.ui.camera;

import android.hardware.Camera;

/**
 * Receives the JPEG with the heading the capture was aimed at and the raw azimuth of that moment.
 */
final class PictureListener implements Camera.PictureCallback {

	final CameraPreview preview;

	PictureListener(CameraPreview preview) {
		this.preview = preview;
	}

	@Override
	public final void onPictureTaken(byte[] data, Camera camera) {
		preview.takePictureAsync(data, camera, preview.targetAngle, preview.targetRawAzimuth, preview.rawAzimuth);
	}
}
