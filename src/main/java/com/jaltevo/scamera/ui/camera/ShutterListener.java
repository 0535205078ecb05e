/*
 * Plays the system key-click effect, but only when the preview's shutterSound flag is set and the
 * preview holds an audio manager.
 */
package com.jaltevo.scamera.ui.camera;

import android.hardware.Camera;
import android.media.AudioManager;

/**
 * Called the moment the picture is taken; clicks when the shutter sound is on.
 */
final class ShutterListener implements Camera.ShutterCallback {

	final CameraPreview preview;

	ShutterListener(CameraPreview preview) {
		this.preview = preview;
	}

	@Override
	public final void onShutter() {
		if (preview.shutterSound && preview.audioManager != null)
			preview.audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
	}
}
