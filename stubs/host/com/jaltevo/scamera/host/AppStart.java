package com.jaltevo.scamera.host;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.jaltevo.scamera.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, the way Android does: the launcher activity
 * from the manifest, the splash running its course to the main menu, and from there each screen
 * the menu opens. A PNG of each screen goes to target/screens/. The gallery stand-in serves the
 * web gallery meanwhile. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		GalleryServer gallery = new GalleryServer(new File("target/gallery")).start();
		try {
			Device.prepare();
			Activity splash = Device.launch();
			Device.screenshot(splash, "1-splash");
			GLSurfaceView glView = (GLSurfaceView) splash.findViewById(R.id.glSurfaceView1);
			Device.renderer(glView).onSurfaceCreated(new RecordingGL10().gl, null);
			Activity menu = Device.follow(splash);
			Device.screenshot(menu, "2-menu");
			int[] entries = { R.id.menu_new_panorama, R.id.menu_saved_panoramas, R.id.menu_settings, R.id.menu_help };
			String[] names = { "3-camera", "4-saved", "5-settings", "6-help" };
			for (int i = 0; i < entries.length; i++) {
				menu.findViewById(entries[i]).performClick();
				Activity screen = Device.follow(menu);
				Device.showSurfaces(screen.getWindow().getDecorView());
				Device.screenshot(screen, names[i]);
				System.out.println("Reached " + screen.getClass().getSimpleName() + ": target/screens/" + names[i] + ".png");
			}
		} finally {
			gallery.stop();
		}
	}
}
