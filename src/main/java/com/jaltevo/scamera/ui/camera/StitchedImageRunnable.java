/*
 * Carries one bitmap, fixed when it is built, to the overlay, so each frame needs its own posted
 * instance.
 */
package com.jaltevo.scamera.ui.camera;

import android.graphics.Bitmap;

/**
 * Hands a new frame to the overlay on the UI thread.
 */
final class StitchedImageRunnable implements Runnable {

	final NewPanoramaActivity activity;
	private final Bitmap image;

	StitchedImageRunnable(NewPanoramaActivity activity, Bitmap image) {
		this.activity = activity;
		this.image = image;
	}

	@Override
	public final void run() {
		activity.stitchProgressView.setImage(image);
	}
}
