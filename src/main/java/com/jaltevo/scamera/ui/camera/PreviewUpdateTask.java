/*
 * preview.direction is read when the task runs, so every post in a burst shows the latest
 * direction.
 */
package com.jaltevo.scamera.ui.camera;

/**
 * Posted on every sensor event: shows the direction the preview worked out.
 */
final class PreviewUpdateTask implements Runnable {

	final CameraPreview preview;

	PreviewUpdateTask(CameraPreview preview) {
		this.preview = preview;
	}

	@Override
	public final void run() {
		preview.activity.setDirection(preview.direction);
	}
}
