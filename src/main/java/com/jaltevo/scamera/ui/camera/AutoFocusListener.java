/*
 * Finishes a capture once focusing is done: it marks the preview as stopped, applies a pending
 * exposure and white-balance lock once, then takes the picture with the preview's shutter callback
 * and a new PictureListener.
 */
package com.jaltevo.scamera.ui.camera;

import android.hardware.Camera;

/**
 * Takes the picture once focusing is done, the way takePicture does without auto focus.
 */
final class AutoFocusListener implements Camera.AutoFocusCallback {

	final CameraPreview preview;

	AutoFocusListener(CameraPreview preview) {
		this.preview = preview;
	}

	@Override
	public final void onAutoFocus(boolean success, Camera camera) {
		preview.previewRunning = false;
		if (preview.aeLockPending) {
			CameraPreview.lockExposureAndWhiteBalance(camera);
			preview.aeLockPending = false;
		}
		camera.takePicture(preview.shutterCallback, null, new PictureListener(preview));
	}
}
