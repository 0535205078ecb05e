/*
 * Tests the panorama viewer, which is opened with an Action extra and a FileName. The draw helper
 * plays the GL thread's calls by hand on a RecordingGL10 and returns it, so the tests count and
 * match the recorded calls. The tests cover a saved panorama turned by dragging, a folder with no
 * picture, and a picture fetched from a local GalleryServer. writeImage is shared with the other
 * screens' tests whenever they need a panorama file on disk.
 */
package com.jaltevo.scamera.ui.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.jaltevo.scamera.R;
import com.jaltevo.scamera.host.Device;
import com.jaltevo.scamera.host.GalleryServer;
import com.jaltevo.scamera.host.RecordingGL10;
import com.jaltevo.scamera.storage.FileStorage;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

	@Before
	public void setUp() {
		Device.prepare();
	}

	public static void writeImage(String path) throws Exception {
		// An 800x200 picture in one colour; JPEG quality 95.
		Bitmap image = Bitmap.createBitmap(800, 200, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(path)) {
			image.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
	}

	/**
	 * The tests pass 2 with a saved folder name and 3 with the name of a gallery picture.
	 */
	static ViewPanoramaActivity open(int action, String name) {
		return Robolectric.buildActivity(ViewPanoramaActivity.class,
				new Intent().putExtra("Action", action).putExtra("FileName", name)).setup().get();
	}

	/** What the GL thread does: the surface comes up, then a frame is drawn. */
	static RecordingGL10 draw(ViewPanoramaActivity viewer) {
		RecordingGL10 gl = new RecordingGL10();
		viewer.renderer.onSurfaceCreated(gl.gl, null);
		// A 480x320 viewport, set before the first frame as a real surface would be.
		viewer.renderer.onSurfaceChanged(gl.gl, 480, 320);
		viewer.renderer.onDrawFrame(gl.gl);
		return gl;
	}

	static void drag(ViewPanoramaActivity viewer, float fromX, float toX) {
		long now = SystemClock.uptimeMillis();
		// A press then a move at the same time and height, so only the horizontal distance counts.
		viewer.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		viewer.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, 100, 0));
	}

	@Test
	public void savedPanoramaIsDrawnOnTheSphereSegmentsAndTurnedByDragging() throws Exception {
		FileStorage.createFolder("beach");
		writeImage(FileStorage.getHdPicPath("beach"));
		ViewPanoramaActivity viewer = open(2, "beach");
		RecordingGL10 gl = draw(viewer);
		assertEquals(8, gl.count("glTexParameterx[3553, 10240"));
		assertTrue(gl.calls.contains("glBindTexture[3553, 8]"));
		// Eight segments of four strips each.
		assertEquals(32, gl.count("glDrawArrays"));
		assertTrue(gl.calls.contains("glRotatef[0.0, 0.0, 1.0, 0.0]"));
		// A drag across the whole width of the view turns the panorama by 180 degrees.
		drag(viewer, 0, viewer.glView.getWidth());
		// Cleared so the check below sees only the rotation of the next frame.
		gl.calls.clear();
		viewer.renderer.onDrawFrame(gl.gl);
		// The recorded calls are the failure message, to show what was drawn instead.
		assertTrue(gl.calls.toString(), gl.calls.contains("glRotatef[180.0, 0.0, 1.0, 0.0]"));
	}

	@Test
	public void folderWithoutImageReportsALoadError() throws Exception {
		FileStorage.createFolder("empty");
		ViewPanoramaActivity viewer = open(2, "empty");
		RecordingGL10 gl = draw(viewer);
		// Runs the pending main-thread work so the error toast is shown before it is read.
		Device.idle();
		assertEquals(0, gl.count("glDrawArrays"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.viewer_load_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webPanoramaIsDownloadedFromTheGalleryAndDrawn() throws Exception {
		File store = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery");
		store.mkdirs();
		// The gallery serves this file by its base name, "7", as the viewer asks for it.
		writeImage(new File(store, "7.jpg").getPath());
		GalleryServer gallery = new GalleryServer(store).start();
		try {
			ViewPanoramaActivity viewer = open(3, "7");
			RecordingGL10 gl = new RecordingGL10();
			viewer.renderer.onSurfaceCreated(gl.gl, null);
			// The picture arrives in the background, so a frame is drawn on each poll until 32
			// strips have been drawn.
			Device.waitFor(() -> {
				viewer.renderer.onDrawFrame(gl.gl);
				return gl.count("glDrawArrays") == 32;
			});
		} finally {
			// Stopped in finally so a failed wait does not leave the server running.
			gallery.stop();
		}
	}
}
