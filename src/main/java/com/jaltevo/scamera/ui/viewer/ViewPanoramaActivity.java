/*
 * Full-screen GL viewer. onCreate reads the intent, builds the renderer with this activity as both
 * callback and listener, and places it in a GLSurfaceView that renders on demand. The renderer
 * calls onReady, which loads a saved folder at once, or first downloads a web panorama to the
 * cache on a new thread. A drag changes the angle and asks for one redraw; onLoadFinished asks for
 * another, and onLoadError shows a toast. postToFacebook is static and needs no viewer instance.
 */
package com.jaltevo.scamera.ui.viewer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.jaltevo.scamera.R;
import com.jaltevo.scamera.storage.FileStorage;
import com.jaltevo.scamera.ui.viewer.render.PanoramaListener;
import com.jaltevo.scamera.ui.viewer.render.PanoramaRenderer;
import com.jaltevo.scamera.ui.viewer.render.PanoramaRendererImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Shows a panorama turned by dragging. Action 2 opens a saved folder (FileName); action 3 a web
 * gallery panorama (FileName is its id, Caption its caption), downloaded first.
 */
public class ViewPanoramaActivity extends Activity implements PanoramaCallback, PanoramaListener {

	static final String GALLERY_URL = "https://play.google.com/store/apps/details?id=com.jaltevo.camera/";

	GLSurfaceView glView;
	PanoramaRenderer renderer;
	String fileName = "";
	boolean web = false;
	/**
	 * The accumulated horizontal turn in degrees, with no bounds; the renderer receives the
	 * running total.
	 */
	float angle = 0;
	/**
	 * The x of the previous touch event. It is updated on every event, so each move is measured
	 * from the last one.
	 */
	private float lastX = 0;

	/**
	 * Hands the panorama to the Facebook app: a saved one as its image, a web one as the link to
	 * its gallery page with the caption. Without that app the user picks another.
	 */
	public static void postToFacebook(Activity activity, String name, boolean web, String caption) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (web) {
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, caption);
			intent.putExtra(Intent.EXTRA_TEXT, GALLERY_URL + "index.php?PanoramaId=" + name);
		} else {
			// The HD picture is shared when it exists; otherwise the standard panorama is.
			String path = FileStorage.getHdPicPath(name);
			if (!new File(path).exists())
				path = FileStorage.getPanoramaPicPath(name);
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			intent.putExtra(Intent.EXTRA_TEXT, caption);
		}
		// The package narrows the intent to one app. startActivity throws
		// ActivityNotFoundException when that app is not installed.
		intent.setPackage("com.facebook.katana");
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// The limit is lifted before the chooser is built.
			intent.setPackage(null);
			activity.startActivity(Intent.createChooser(intent, null));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Any action other than 3, including a missing one (default 2), is treated as a saved
			// folder.
			web = extras.getInt("Action", 2) == 3;
			fileName = extras.getString("FileName", "");
			// A web panorama without a caption is titled by its id.
			setTitle(web ? extras.getString("Caption", fileName) : fileName);
		}
		// The renderer is set up fully before it is handed to the surface, since setRenderer
		// starts the GL thread that calls it.
		renderer = new PanoramaRendererImpl(this, this, false);
		renderer.initialize();
		renderer.setInteractive(true);
		renderer.setListener(this);
		glView = new GLSurfaceView(this);
		glView.setRenderer(renderer);
		// Frames are drawn only on requestRender, which is why there are calls after a drag and
		// after a load.
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		setContentView(glView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A GLSurfaceView has to be paused and resumed along with its activity.
		glView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		glView.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		renderer.release();
	}

	/**
	 * A drag across the whole width turns the panorama by half a circle.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// For example, on a 1080-pixel-wide view a 540-pixel drag to the right adds 90
			// degrees. The max(1, ...) avoids dividing by zero before layout.
			angle += 180.0f * (event.getX() - lastX) / Math.max(1, glView.getWidth());
			renderer.setAngle(angle);
			glView.requestRender();
		}
		lastX = event.getX();
		return true;
	}

	/**
	 * The GL surface is ready: a saved panorama loads at once, a web one once it is downloaded.
	 */
	@Override
	public void onReady() {
		if (!web) {
			renderer.loadFile(fileName);
			return;
		}
		// The download runs on its own thread, and that thread also calls loadFile when it is
		// done.
		new Thread(new Runnable() {
			public void run() {
				// There is one cache file per id, overwritten each time that panorama is viewed.
				File file = new File(getCacheDir(), "web_" + fileName + ".jpg");
				try {
					InputStream in = new URL(GALLERY_URL + "gallery/" + fileName + ".jpg").openStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[8192];
					// Copies 8 KB at a time until read reports the end of the stream.
					for (int n = in.read(buffer); n > 0; n = in.read(buffer))
						out.write(buffer, 0, n);
					out.close();
					in.close();
				} catch (Exception e) {
					Log.e("Panorama_Camera", "Web panorama download failed", e);
					file.delete();
				}
				renderer.loadFile(file.getAbsolutePath());
			}
		}).start();
	}

	@Override
	public void onFileSelected(String fileName) {
	}

	@Override
	public void onLoadStart() {
	}

	@Override
	public void onLoadFinished(String fileName) {
		// The renderer may report from another thread; requestRender can be called from any
		// thread.
		glView.requestRender();
	}

	@Override
	public void onLoadError(String error) {
		// The error may arrive off the UI thread, so the toast is posted to the UI thread. The
		// error text itself is not shown.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(ViewPanoramaActivity.this, R.string.viewer_load_error, Toast.LENGTH_LONG).show();
			}
		});
	}
}
