/*
 * Applies one finished load to its ImageView. It is posted through the loader's Handler so that
 * the view is changed on the UI thread. A bitmap is shown fit to center, while null, the failure
 * result of getBitmap, shows a centered broken-image drawable instead.
 */
package com.jaltevo.scamera.ui.actions.webgallery;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.jaltevo.scamera.R;

final class BitmapDisplayRunnable implements Runnable {
	private final Bitmap bitmap;
	private final PhotoLoadRequest request;
	final PhotoLoaderThread loaderThread;

	BitmapDisplayRunnable(PhotoLoaderThread photoLoaderThread, Bitmap b, PhotoLoadRequest p){
		loaderThread = photoLoaderThread;
		bitmap=b;
		request=p;
	}
	
	public final void run() {
		if(bitmap != null)
		{
			request.view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			request.view.setImageBitmap(bitmap);
		}
		else
		{
			request.view.setScaleType(ImageView.ScaleType.CENTER);
			request.view.setImageResource(R.drawable.broken_image);
		}

	}
}
