/*
 * Checks the photo live wallpaper from folder choice to drawing. The settings screen lists saved
 * panoramas, and a tap stores the chosen folder name under "wallpaperFileName" and closes the
 * screen. The wallpaper service's engine then draws that folder once its surface exists. The
 * engine's callbacks are made in the order Android makes them (surface created, visible, surface
 * changed) before the renderer's GL callbacks run on a RecordingGL10, whose calls list holds each
 * GL call as text.
 */
package com.jaltevo.scamera.ui.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListView;

import com.jaltevo.scamera.R;
import com.jaltevo.scamera.host.Device;
import com.jaltevo.scamera.host.RecordingGL10;
import com.jaltevo.scamera.storage.FileStorage;
import com.jaltevo.scamera.ui.viewer.ViewerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

	@Test
	public void chosenFolderIsShownWhenTheSurfaceIsReadyAndTurnsWithTheOffset() throws Exception {
		Device.prepare();
		FileStorage.createFolder("forest");
		ViewerTest.writeImage(FileStorage.getHdPicPath("forest"));
		PhotoWallpaperSettings settings = Robolectric.buildActivity(PhotoWallpaperSettings.class).setup().get();
		ListView list = (ListView) settings.findViewById(R.id.list);
		// Only the "forest" folder exists, so the list has exactly one entry.
		assertEquals(1, list.getCount());
		list.performItemClick(null, 0, 0);
		assertTrue(settings.isFinishing());
		assertEquals("forest", settings.getSharedPreferences("PhotoWallpaperSettings", Context.MODE_PRIVATE)
				.getString("wallpaperFileName", ""));

		PhotoWallpaper service = Robolectric.setupService(PhotoWallpaper.class);
		PhotoWallpaperEngine engine = (PhotoWallpaperEngine) service.onCreateEngine();
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onVisibilityChanged(true);
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 480, 800);
		RecordingGL10 gl = new RecordingGL10();
		engine.renderer.onSurfaceCreated(gl.gl, null);
		// An x offset of 0.5 is the middle of the home screens; the frame drawn next turns by 180
		// degrees, half of a full turn.
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 240, 0);
		engine.renderer.onDrawFrame(gl.gl);
		// Eight segments of four strips each, the same count the viewer draws.
		assertEquals(32, gl.count("glDrawArrays"));
		assertTrue(gl.calls.contains("glRotatef[180.0, 0.0, 1.0, 0.0]"));
	}
}
