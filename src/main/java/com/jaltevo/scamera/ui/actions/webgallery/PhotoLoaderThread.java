/*
 * Single background worker that drains PhotosQueue for ImageLoaderWeb. It blocks on the stack's
 * monitor while the stack is empty, pops the newest request, loads it through getBitmap, stores a
 * soft reference in the memory cache, and trims that cache to 8 entries. The result is posted to
 * the UI thread only if the view is still bound to the same key. An interrupt ends the loop,
 * either through wait() throwing or through the check at the end of each pass.
 */
package com.jaltevo.scamera.ui.actions.webgallery;

import android.graphics.Bitmap;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.Set;

final class PhotoLoaderThread extends Thread {
	final ImageLoaderWeb imageLoader;

	PhotoLoaderThread(ImageLoaderWeb imageLoaderWeb){
		super();

		imageLoader = imageLoaderWeb;
	}

	/**
	 * An interrupt during wait() throws InterruptedException, which jumps straight to the catch
	 * and ends the thread.
	 */
	@Override
	public final void run() {
		try {
			do {
				synchronized(imageLoader.mPhotosQueue.stack){
					if (imageLoader.mPhotosQueue.stack.size() == 0 )
					{
						imageLoader.mPhotosQueue.stack.wait();
					}
				}

				if (imageLoader.mPhotosQueue.stack.size() != 0){
					PhotoLoadRequest photoToLoad;
					synchronized(imageLoader.mPhotosQueue.stack){
						photoToLoad=(PhotoLoadRequest)imageLoader.mPhotosQueue.stack.pop();
					}
					Log.d("Panorama_Camera", "Pulled from Queue");
					Bitmap bmp = imageLoader.getBitmap(photoToLoad.url);
					if(bmp != null)
					{
						imageLoader.m_Cache.put(photoToLoad.url, new SoftReference<Bitmap>(bmp));

						try {
							// Keys are removed in HashMap iteration order, not by age, until at
							// most 8 remain; for example, 9 entries lose one.
							if(imageLoader.m_Cache.size() > 8)
							{
								Set cacheKeys = imageLoader.m_Cache.keySet();
								Iterator itCacheKeys = cacheKeys.iterator();
								for (;itCacheKeys.hasNext();) {
									String tempKey = (String) itCacheKeys.next();
									imageLoader.m_Cache.remove(tempKey);
									if (imageLoader.m_Cache.size() <=  8)
										break;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						} 
					}

					// The url must still be in the ImageView for us to display it.  Otherwise, assume the views have been reused for another request.
					String photoTag = (String)photoToLoad.view.getTag();
					if(photoTag.equals(photoToLoad.url))
					{
						// Display goes through the Handler because views may only be touched on
						// the UI thread.
						BitmapDisplayRunnable bd = new BitmapDisplayRunnable(this, bmp, photoToLoad);
						imageLoader.m_Handler.post(bd);
					}
				}
			}
			while (!Thread.interrupted());
			Log.d("Panorama_Camera", "Thread interrupted!");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
