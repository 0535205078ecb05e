/*
 * Shows a saved panorama as an OpenGL live wallpaper, with the file name read from the
 * "PhotoWallpaperSettings" preferences that the settings screen writes. The renderer is created
 * and set up in the constructor, before any GL view exists, so the base engine queues those calls
 * until the surface is created. Two flags, surfaceReady and visible, decide when updateTask loads
 * the file. Hiding the wallpaper, losing the surface or changing a preference unloads the image
 * and queues a redraw. Scrolling the home screen turns the panorama.
 */
package com.jaltevo.scamera.ui.livewallpaper;

import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceHolder;

import com.jaltevo.scamera.ui.viewer.PanoramaCallback;
import com.jaltevo.scamera.ui.viewer.render.PanoramaListener;
import com.jaltevo.scamera.ui.viewer.render.PanoramaRenderer;
import com.jaltevo.scamera.ui.viewer.render.PanoramaRendererImpl;

/**
 * Engine for the photo wallpaper.
 */
final class PhotoWallpaperEngine extends GLWallpaperEngine implements
		SharedPreferences.OnSharedPreferenceChangeListener, PanoramaListener,
		PanoramaCallback {

	final PhotoWallpaper wallpaper;

	private SharedPreferences prefs;

	/**
	 * Empty until a preference is saved; ApplyFileTask reads it each time it runs.
	 */
	String wallpaperFileName = "";
	private boolean surfaceReady = false;
	private boolean visible = false;

	PanoramaRenderer renderer;

	Runnable renderTask = new RenderTask(this);	
	Runnable updateTask = new ApplyFileTask(this);
	
	int surfaceWidth = 1;

	/**
	 * @param wallpaper - instance of the wallpaper
	 */
	public PhotoWallpaperEngine(final PhotoWallpaper wallpaper) {
		super(wallpaper);
		this.wallpaper = wallpaper;
		prefs = wallpaper.getSharedPreferences("PhotoWallpaperSettings",
				android.content.Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);

		renderer = new PanoramaRendererImpl(this.wallpaper, this, true);
		renderer.initialize();
		renderer.reset();
		renderer.setInteractive(false);
		
		// Both calls are queued while there is no view, and the queue replays in insertion order,
		// so the renderer is installed before the render mode, as GLSurfaceView requires.
		setRenderer(renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		renderer.setListener(this);
		// Picks up a file chosen earlier, while the listener registered above catches later
		// choices.
		readPreferences(prefs);
	}
	
	  @Override
	  public final void onLoadError(String error)              {Log.d("Panorama_Camera", "afterErrorLoadMessage: "+error);}
	  @Override
	  public final void onFileSelected(String fileName)           {}
	  @Override
	  public final void onLoadFinished(String fileName)           {}
	  @Override
	  public final void onLoadStart()                   {}
	  /**
	   * Runs updateTask on the caller's thread rather than queueing it, and only when the surface
	   * exists and the wallpaper is shown.
	   */
	  @Override
	  public final void onReady()             {
		  
		  	Log.d("Panorama_Camera", "onReady");
			if (surfaceReady && visible) {
				updateTask.run();	
			}
	  }

	  @Override
	  public final void onOffsetsChanged(final float xOffset,
	  final float yOffset, final float xOffsetStep, final float yOffsetStep,
	  final int xPixelOffset, final int yPixelOffset) {

		if (surfaceReady && visible) {
			// Maps the launcher's horizontal offset onto a full turn; for example, xOffset 0.5
			// gives an angle of 180 degrees.
			renderer.setAngle(360.0f * xOffset);
			// In RENDERMODE_WHEN_DIRTY nothing redraws by itself, so the new angle only shows
			// after renderTask requests a frame.
			queueEvent(renderTask);
		}
	}

	@Override
	public final void onSharedPreferenceChanged(
			final SharedPreferences sharedPreferences, final String key) {
		readPreferences(sharedPreferences);
		Log.d("Panorama_Camera", "onSharedPreferenceChanged");
		// Any key change drops the current image and redraws. The new file is loaded only while
		// visible; otherwise the load waits for the next visibility change.
		if (renderer != null) {
			renderer.unload();
			
			queueEvent(renderTask);

			if (visible)
				queueEvent(updateTask);
		}
		
	}

	@Override
	public final void onSurfaceChanged(final SurfaceHolder holder,
			final int format, final int width, final int height) {
		super.onSurfaceChanged(holder, format, width, height);
		surfaceWidth = width;
		Log.d("Panorama_Camera", "onSurfaceChanged");
		// Set on every size change, so a resize while visible also queues a reload of the file.
		surfaceReady = true;

		if (surfaceReady && visible) {
			queueEvent(updateTask);
		}
	}

	@Override
	public final void onSurfaceDestroyed(final SurfaceHolder holder) {
		super.onSurfaceDestroyed(holder);
		// Clearing the flag stops onReady and offset changes from loading or turning the image
		// until a new surface arrives.
		surfaceReady = false;
		renderer.unload();
		queueEvent(renderTask);
		Log.d("Panorama_Camera", "onSurfaceDestroyed");
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		renderer.unload();
		renderer.release();
		// With the renderer set to null, ApplyFileTask and the preference listener skip any later
		// work.
		renderer = null;
	}

	@Override
	public final void onVisibilityChanged(final boolean visible) {
		super.onVisibilityChanged(visible);
		Log.d("Panorama_Camera", "onVisibilityChanged " + visible);
		// Stored before branching so that onReady and onOffsetsChanged see the new state.
		this.visible = visible;
		if (!this.visible) {
			renderer.unload();
			queueEvent(renderTask);
		} else {
			if (surfaceReady && this.visible) {
				queueEvent(updateTask);
			}
		}
	}

	/**
	 * @param sharedPreferences - settings of the wallpaper
	 */
	private void readPreferences(final SharedPreferences sharedPreferences) {
		wallpaperFileName = sharedPreferences.getString("wallpaperFileName",
				"");
	}
}
