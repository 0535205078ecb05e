/*
 * bitmapIndex is read when the task runs, not when it is posted, so the page shown is the count at
 * that moment.
 */
package com.jaltevo.scamera.ui.camera;

/**
 * A frame was taken and more are wanted: shows the next page and tells the user to move on.
 */
final class ContinueCaptureTask implements Runnable {

	final CameraPreview preview;

	ContinueCaptureTask(CameraPreview preview) {
		this.preview = preview;
	}

	@Override
	public final void run() {
		preview.activity.setPageNumber(preview.bitmapIndex);
		preview.activity.showLongHint();
	}
}
