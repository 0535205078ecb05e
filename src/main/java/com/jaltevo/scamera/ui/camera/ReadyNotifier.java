/*
 * Each post of this task calls showDoneButton on the preview's activity, and nothing else.
 */
package com.jaltevo.scamera.ui.camera;

/**
 * Manual capture has frames enough for a full circle: offers the Done button.
 */
final class ReadyNotifier implements Runnable {

	final CameraPreview preview;

	ReadyNotifier(CameraPreview preview) {
		this.preview = preview;
	}

	@Override
	public final void run() {
		preview.activity.showDoneButton();
	}
}
