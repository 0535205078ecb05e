/*
 * Opens DIALOG_CONFIRM_EXIT when run. The class is not final, so StopPromptTask can reuse it
 * unchanged.
 */
package com.jaltevo.scamera.ui.camera;

/**
 * The last frame is in: asks whether to stitch or leave.
 */
class PromptStitchTask implements Runnable {

	final CameraPreview preview;

	PromptStitchTask(CameraPreview preview) {
		this.preview = preview;
	}

	@Override
	public final void run() {
		preview.activity.showDialog(NewPanoramaActivity.DIALOG_CONFIRM_EXIT);
	}
}
