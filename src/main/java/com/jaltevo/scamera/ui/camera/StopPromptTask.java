/*
 * Adds nothing to PromptStitchTask and shows the same dialog.
 */
package com.jaltevo.scamera.ui.camera;

/**
 * Done was pressed: asks whether to stitch or leave, as after the last frame.
 */
final class StopPromptTask extends PromptStitchTask {

	StopPromptTask(CameraPreview preview) {
		super(preview);
	}
}
