package com.jaltevo.scamera.ui.splashscreen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.b.a.a.a.h;
import com.quarirex.photaf.stitching.ImageStitcher;
import com.jaltevo.scamera.R;
import com.jaltevo.scamera.ui.settings.PhotafSettings;

import java.util.Locale;

/**
 * Splash screen shown for splashDelay ms. Meanwhile cameraThread stores picture sizes and
 * ThreadConfigRenderer stores the stitcher thread count. Then LaunchDelayTask opens the main menu.
 */
public class SplashScreenActivity extends Activity {	
	private static final byte[] SALT = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	
	private h sessionHelper;
	
	
	/**
	 * Milliseconds before launchTask runs, so the menu opens about 2 seconds after onCreate at the
	 * earliest.
	 */
	protected int   splashDelay	= 2000; // The delay time for splash screen
	protected Handler delayHandler = null;
	protected Runnable launchTask = null;
	boolean        rendererReady = false;
	boolean        launchStarted = false;
	boolean         startupFlag = true;
	public boolean        enabledFlag = true;

	/**
	 * Held by CameraProbeTask for its whole run; stopCameraThread notifies on it to end the
	 * probe's final wait.
	 */
	Object 			cameraLock = new Object();
	boolean			cameraLoopRunning = true;
	Thread 			cameraThread = new Thread(new CameraProbeTask(this)); // Camera enumeration in separate thread, to avoid delays on the main thread
	Handler			mainHandler = new Handler();
	
	public static String currentLanguage = "";
	
	/**
	 * Filled on the GL thread by ThreadConfigRenderer.onSurfaceCreated.
	 */
	public static ImageStitcher.HardwareInfo hardwareInfo = new ImageStitcher.HardwareInfo();
	
	/**
	 * A utility method for easy read of the current language in the operating system.  
	 * 
	 * @return the language code of the default locale
	 */
	public static String getCurrentLanguage() {
		return Locale.getDefault().getLanguage();
	}
    /**
     * A utility method for easy reset of Android Application UI Language manually.  
     * After calling this method the application UI language would be switched to 
     * the given language. 
	 */
	public static void setAppLocale(String localeCode, Context context){
		Locale newLocale = new Locale(localeCode);
		Locale.setDefault(newLocale);
		Configuration config = new Configuration();
		config.locale = newLocale;
		context.getApplicationContext().getResources().updateConfiguration(config, null);
	}
    
	/**
	 * Synchronized because finish() and LaunchWorkerTask can both call it. After the first call
	 * cameraThread is null, so later calls return at once. Blocks the caller until the probe
	 * thread has exited.
	 */
	final synchronized void stopCameraThread()
	{
		if(this.cameraThread != null)
		{
			this.cameraLoopRunning = false;
			synchronized(this.cameraLock)
			{
				this.cameraLock.notify();
			}
			try {
				this.cameraThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.cameraThread = null;
		}
	}
	
	@Override
	public void finish() 
	{
		super.finish();
		// Runs after super.finish(); the join blocks whichever thread called finish().
		this.stopCameraThread();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);
    	
        // Language reset
        try {
        	// Records the system's language, which an override below or an earlier one does not change.
        	currentLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
        	PhotafSettings photafSettings = new PhotafSettings(this);
        	if(photafSettings.getForceUseEnglish())
        	{
        		if (!(Locale.getDefault().getLanguage().equalsIgnoreCase("en-US")))
        			setAppLocale("en_Us", this);
        		
        	}
        	else if (!(Locale.getDefault().getLanguage().equalsIgnoreCase(currentLanguage)))
        		setAppLocale(currentLanguage, this);
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
        
        // Start enumerating cameras and save the resolutions, on a different thread
        this.cameraThread.start();
		
	      // setLayerType exists only from API 11.
	      if (Build.VERSION.SDK_INT >= 11) {
	    	  try {
	    		  // Use a software layer for the splash layout
	    		  View splashLayout = findViewById(R.id.LinearLayout_splash);
	    		  if(splashLayout!=null)
	    			  splashLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
	    	  } catch(Exception e) {
	    		  e.printStackTrace();
	    	  }
	      }		
		
		
		// The following performs a graphics initialization tasks, including number of cores/threads. 
		GLSurfaceView glSurfaceView = (GLSurfaceView)this.findViewById(R.id.glSurfaceView1);
		// onSurfaceCreated runs on the GL thread and sets rendererReady, which the probe thread
		// polls for.
		glSurfaceView.setRenderer(new ThreadConfigRenderer(this));
		
		
	     this.launchTask = new LaunchDelayTask(this);
     	 this.delayHandler = new Handler();
     	 // Back key and onStop remove this callback, so a splash that was left never opens the
     	 // menu.
     	 this.delayHandler.postDelayed(this.launchTask, this.splashDelay);
    	
    }
   
    @Override
    protected Dialog onCreateDialog(int id) 
    {
	            return super.onCreateDialog(id);
    }
    @Override
	protected void onDestroy() {
        super.onDestroy();
        
        if (this.sessionHelper != null)
        {
        	this.sessionHelper.a();
        }
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	{
        		// Removed before finish so the pending launch cannot start the menu after back was
        		// pressed.
        		this.delayHandler.removeCallbacks(this.launchTask);
        		this.finish();
        	}
        }
        
        return super.onKeyDown(keyCode, msg);
	}
    
    @Override
    protected void onStop(){
       super.onStop();

       // Once hidden, the splash is finished rather than kept in the back stack; the isFinishing
       // check avoids a second finish().
       this.delayHandler.removeCallbacks(this.launchTask);
       
       if(!isFinishing()){
           finish();
       }

     }
}
