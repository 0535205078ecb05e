/*
 * Bridges the capture thread and the UI: onThumbnail stores the bitmap and posts this object to
 * the activity's handler, and run then shows it.
 */
package com.jaltevo.scamera.ui.camera;

import android.graphics.Bitmap;

/**
 * Shows each new frame's thumbnail and the page count. The frame arrives on the capture thread,
 * so the views are updated from the UI thread.
 */
final class PreviewStartListener implements PreviewListener, Runnable {

	final NewPanoramaActivity activity;
	/**
	 * The field is volatile so the UI thread sees the latest frame. If two frames arrive before a
	 * run, both runs show the newer one.
	 */
	private volatile Bitmap thumbnail;

	PreviewStartListener(NewPanoramaActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
		activity.handler.post(this);
	}

	@Override
	public final void run() {
		activity.stitchView.setImage(thumbnail);
		activity.setPageNumber(activity.preview.getBitmapIndex());
	}
}
