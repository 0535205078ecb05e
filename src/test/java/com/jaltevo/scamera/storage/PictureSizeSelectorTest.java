/*
 * Checks PictureSizeSelector.choosePictureSize against camera size lists built under Robolectric,
 * with a case for each quality level and for the fallbacks.
 */
package com.jaltevo.scamera.storage;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PictureSizeSelectorTest {

	static List<Camera.Size> sizes(int... widthsAndHeights) {
		// A Camera is opened only to build its inner Size objects. It is released so later code
		// can open it again.
		Camera camera = Camera.open();
		List<Camera.Size> list = new ArrayList<Camera.Size>();
		for (int i = 0; i < widthsAndHeights.length; i += 2)
			list.add(camera.new Size(widthsAndHeights[i], widthsAndHeights[i + 1]));
		camera.release();
		return list;
	}

	static String choose(int quality, int... widthsAndHeights) {
		// The sizes are given as flat width, height pairs, and the chosen size comes back as "WxH"
		// for easy comparison.
		IntSize size = PictureSizeSelector.choosePictureSize(sizes(widthsAndHeights), quality);
		return size.width + "x" + size.height;
	}

	@Test
	public void picksByQualityBandPreferringFourByThreeAndFallsBackToTheNarrowestAbove400() {
		// Normal: 640..1024 wide, a 4:3 size first, else the smallest in the band.
		assertEquals("800x600", choose(0, 2048, 1536, 1024, 576, 800, 600, 320, 240));
		assertEquals("720x480", choose(0, 1280, 720, 720, 480, 320, 240));
		// High: 1024..1600 wide.
		assertEquals("1600x1200", choose(1, 2048, 1536, 1600, 1200, 640, 480));
		// Maximum: a 1600..2048 wide size of a usual shape wins over the band.
		assertEquals("2048x1536", choose(2, 3264, 2448, 2048, 1536, 1280, 960));
		// Nothing in the band: the narrowest above 400.
		assertEquals("1280x960", choose(0, 2592, 1944, 1280, 960, 320, 240));
		// An empty list still yields a size, 640x480.
		assertEquals("640x480", choose(0));
	}
}
