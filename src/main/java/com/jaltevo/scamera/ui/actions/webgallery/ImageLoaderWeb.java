/*
 * Lazily loads web gallery thumbnails into ImageViews using three tiers: an in-memory map of soft
 * references, JPEG files in the app cache directory, and a network download. displayImage serves
 * memory hits at once; otherwise it shows a stub and pushes a request onto PhotosQueue, which one
 * PhotoLoaderThread drains. That thread calls getBitmap, which reads the disk cache, then
 * downloads and writes the result back to disk. stopThread ends the worker and empties both the
 * memory map and the queue.
 */
package com.jaltevo.scamera.ui.actions.webgallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.jaltevo.scamera.R;
import com.jaltevo.scamera.storage.ErrorLogger;
import com.jaltevo.scamera.storage.FileStorage;
import com.jaltevo.scamera.ui.splashscreen.SplashScreenActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.HashMap;

public class ImageLoaderWeb {

    /**
     * Maps an image key to a SoftReference of its bitmap, so the VM may reclaim entries under
     * memory pressure. PhotoLoaderThread fills it and trims it to at most 8 entries.
     */
    HashMap m_Cache = new HashMap();
    Handler m_Handler=new Handler();//handler to display images in UI thread
    /**
     * Directory for the disk tier; files are named after the image key.
     */
    File mCacheDir;
    
    PhotoLoaderThread mPhotoLoaderThread;
    /**
     * True while a worker thread exists; queuePhoto starts one only when this is false.
     */
    boolean mRunning=false;
    PhotosQueue mPhotosQueue=new PhotosQueue(this);

    public ImageLoaderWeb(Context context){
        mCacheDir = context.getCacheDir();
    }

    /**
     * Runs on the loader thread and may do network I/O. It tries the disk cache first and
     * downloads only on a miss; a downloaded bitmap is saved to disk. Any exception yields null,
     * which the display step shows as a broken image.
     */
    protected Bitmap getBitmap(String url) {
    	Bitmap bitmap = null;
    	try
        {
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inDither = true;
    		// A sample size of 2 decodes at half width and half height, so the bitmap has a
    		// quarter of the pixels.
    		options.inSampleSize = 2;
    		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    		options.inDensity = 0;
    		
    		bitmap = getFromCache(url);
    		if(bitmap != null)
            {
                Log.d("Panorama_Camera", "Got web image from cache: " + url);
            }
    		else
    		{
		    	bitmap = FileStorage.loadBitmapFromUrl("https://play.google.com/store/apps/details?id=com.jaltevo.camera/thumb_pano.php?url=gallery/" + url + ".jpg&sharpen=1&h=160", options);		    	
		    	if(bitmap != null)
	            {
		    		Log.d("Panorama_Camera", "Got web image from website: " + url);
		    		putToCache(url, bitmap);
	            }
		    	else
		    		ErrorLogger.logError("Error getting web image from website!");
    		}
        }
    	catch (Exception ex) {
    	   ex.printStackTrace();
    	   bitmap = null;
    	}

        return bitmap;
    }
    
    /**
     * For example, key "abc" maps to "<cacheDir>/abc.jpg". The key is used as written, so any
     * slash in it becomes a subdirectory.
     */
    private String getBitmapCachePath(String url) {
    	String filePath = "";
    	try
        {
    		filePath = mCacheDir.getPath() + "/" + url + ".jpg";
        }
    	catch (Exception ex) {
    	   ex.printStackTrace();
    	}
    	
    	return filePath;
    }
    
    /**
     * Old requests for this view are dropped first, and the new request goes on top of the stack.
     * Because the worker pops from the top, the most recently bound views load first.
     */
    private void queuePhoto(String url, ImageView imageView)
    {
        //This ImageView might have been used for other images, so we clear 
        //the queue of old tasks before starting.
        mPhotosQueue.removeRequestsFor(imageView);
        
        PhotoLoadRequest p=new PhotoLoadRequest(this, url, imageView);
            
        synchronized(mPhotosQueue.stack){
        	Log.d("Panorama_Camera", "Adding to Queue");
            mPhotosQueue.stack.push(p);
            // notifyAll wakes the worker if it is blocked in wait() on an empty stack; it has to
            // be called while holding the stack's monitor.
            mPhotosQueue.stack.notifyAll();
        }

        //start thread if it's not started yet
        if(!mRunning)
        {
        	mRunning = true;
            mPhotoLoaderThread = new PhotoLoaderThread(this);
            
            // The worker runs at minimum priority except on hardware flagged as Nvidia, where it
            // keeps the default priority.
            if (!SplashScreenActivity.hardwareInfo.isNvidia)
            	mPhotoLoaderThread.setPriority(Thread.MIN_PRIORITY);   	
        	
            mPhotoLoaderThread.start();
        }  
    }
    
    /**
     * Must be called on the UI thread, since it changes the view directly. A memory hit whose soft
     * reference has been cleared falls through to the stub-and-queue path.
     */
    public void displayImage(String url, ImageView imageView){
    	if(m_Cache.containsKey(url)) {
    		Bitmap bitmap = ((SoftReference<Bitmap>)m_Cache.get(url)).get();
    		if(bitmap != null)
    		{
    			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageBitmap(bitmap);
                return;
    		}
    	}
    	    	
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(R.drawable.stub);
        queuePhoto(url, imageView);
    }
    
    /**
     * Returns null on a miss, on a stale file or on any error. A stale file is deleted, so the
     * caller downloads the image again.
     */
    Bitmap getFromCache(String url)
    {
    	Bitmap bitmap = null;
    	try 
    	{
        	String filePath = getBitmapCachePath(url);
        	
        	File targetFile = new File(filePath);
        	if(targetFile.exists())
			{
        		//Check if the cache is too old
        		try 
        		{
        			long lastModified = targetFile.lastModified();
        			Date lastModDate = new Date(lastModified);
        			Date currentDate = new Date();
        			long diff = currentDate.getTime() - lastModDate.getTime();
        			Log.d("Panorama_Camera", "Diff in MS" + diff);

        			// Integer division drops partial days: 47 hours gives 1 and the file is kept,
        			// while 48 hours gives 2 and the file is deleted.
        			long diffInDays = diff / (24 * 60 * 60 * 1000);
        			Log.d("Panorama_Camera", "Diff in Days" + diffInDays);

        			if (diffInDays > 1) {
        			    Log.d("Panorama_Camera", "Delete from Cache");
        				targetFile.delete();
        			}
        			else
					{
        				BitmapFactory.Options options = new BitmapFactory.Options();
        				options.inDither = true;
        				options.inSampleSize = 0;
        				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        				options.inDensity = 0;

        				bitmap = BitmapFactory.decodeFile(filePath, options);
					}
        		} catch (Exception e) {
        			e.printStackTrace();
				}
			}
	    } catch (Exception e)
	    {
	    	e.printStackTrace();
	    }
    	
    	return bitmap;
    }
    
    /**
     * Writes the bitmap as JPEG at quality 100. The stream is closed in finally even if compress
     * fails, and failures are only printed.
     */
    void putToCache(String url, Bitmap bitmap)
    {
    	try 
    	{
        	String filePath = getBitmapCachePath(url);
        	FileOutputStream fos = new FileOutputStream(filePath);
        	BufferedOutputStream bos = new BufferedOutputStream(fos);
        	try {
        		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        		bos.flush();
        	} finally {
        		bos.close();
        	}
                	
	    } catch (Exception e)
	    {
	    	e.printStackTrace();
	    }
    }

    //stops waiting thread
    public void stopThread()
    {
    	// After this, mRunning is false, so the next queuePhoto starts a fresh worker.
    	Log.d("Panorama_Camera", "Stop Thread Called!");
        if(mRunning){
        	mRunning = false;
        	mPhotoLoaderThread.interrupt();
            mPhotoLoaderThread=null;
        }
        m_Cache.clear();
        mPhotosQueue.clear();
    }
}
