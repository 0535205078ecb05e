/*
 * Follows the app's start. The launcher activity is the splash screen. Once its GL surface is
 * created, it probes the hardware and the camera, stores what it found in PhotafSettings, then
 * opens the main menu and finishes itself. The GL callback is called by hand with a RecordingGL10
 * before following the splash to the menu.
 */
package com.jaltevo.scamera.ui.splashscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import com.jaltevo.scamera.R;
import com.jaltevo.scamera.host.Device;
import com.jaltevo.scamera.host.RecordingGL10;
import com.jaltevo.scamera.storage.IntSize;
import com.jaltevo.scamera.storage.PictureSizeSelector;
import com.jaltevo.scamera.ui.menu.MainMenuActivity;
import com.jaltevo.scamera.ui.settings.PhotafSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsTheSplashWhichProbesTheDeviceAndOpensTheMenu() throws Exception {
		Device.prepare();
		Activity splash = Device.launch();
		assertTrue(splash instanceof SplashScreenActivity);
		Device.renderer((GLSurfaceView) splash.findViewById(R.id.glSurfaceView1)).onSurfaceCreated(new RecordingGL10().gl, null);
		Activity menu = Device.follow(splash);
		assertTrue(menu instanceof MainMenuActivity);
		assertTrue(splash.isFinishing());
		// The stored core count is the one the JVM reports.
		assertEquals(Runtime.getRuntime().availableProcessors(), SplashScreenActivity.hardwareInfo.numberOfCores);
		PhotafSettings settings = new PhotafSettings(menu);
		// Not Nvidia nor Samsung: the stitcher picks its own thread count.
		assertEquals(0, settings.getNumberOfThreads());
		Camera camera = Camera.open();
		// For each of the three qualities, the stored size equals what PictureSizeSelector chooses
		// from the camera's supported sizes.
		for (int quality = 0; quality < 3; quality++) {
			IntSize size = PictureSizeSelector.choosePictureSize(camera.getParameters().getSupportedPictureSizes(), quality);
			assertEquals(size.width, settings.getCameraResWidth(quality));
			assertEquals(size.height, settings.getCameraResHeight(quality));
		}
	}

	@Test
	public void probeReleasesACameraThatListsNoPictureSizes() throws Exception {
		Device.prepare();
		Camera camera = Camera.open();
		// The camera now lists no picture sizes; it is released so the splash can open it.
		camera.getParameters().remove("picture-size-values");
		camera.release();
		Activity splash = Device.launch();
		Device.renderer((GLSurfaceView) splash.findViewById(R.id.glSurfaceView1)).onSurfaceCreated(new RecordingGL10().gl, null);
		// The splash must still reach the menu with an empty size list.
		Device.follow(splash);
		// The camera screen can open it.
		Camera.open().release();
	}
}
