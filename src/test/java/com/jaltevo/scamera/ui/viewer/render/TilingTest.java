/*
 * Checks how PanoramaRendererImpl.cutTiles slices a panorama into eight textures, one per sphere
 * segment. Each slice is stretched to fill its whole texture, and slices wider than the given
 * limit are scaled down to it.
 */
package com.jaltevo.scamera.ui.viewer.render;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.jaltevo.scamera.ui.viewer.gl.TextureTile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TilingTest {

	@Test
	public void eachSegmentGetsItsOwnSliceFillingItsTextureUpToTheLimit() {
		// Eight bands of 100 pixels, each its own colour.
		Bitmap image = Bitmap.createBitmap(800, 60, Bitmap.Config.ARGB_8888);
		int[] colours = new int[8];
		for (int band = 0; band < 8; band++) {
			// A different colour per band: band 0 is rgb(0, 255, 128), band 7 is rgb(210, 45,
			// 128).
			colours[band] = Color.rgb(30 * band, 255 - 30 * band, 128);
			for (int x = band * 100; x < band * 100 + 100; x++)
				for (int y = 0; y < 60; y++)
					image.setPixel(x, y, colours[band]);
		}
		// 800 / 8 = 100 pixels per slice, well under the 1024 limit.
		TextureTile[] tiles = PanoramaRendererImpl.cutTiles(image, 1024);
		assertEquals(8, tiles.length);
		for (int band = 0; band < 8; band++) {
			Bitmap texture = tiles[band].getBitmap();
			// A 100x60 slice is stretched over its whole 128x64 texture.
			assertEquals(128, texture.getWidth());
			assertEquals(64, texture.getHeight());
			// Points near both corners show the band's own colour, so no neighbouring slice leaked
			// into the texture.
			assertEquals(colours[band], texture.getPixel(2, 2));
			assertEquals(colours[band], texture.getPixel(125, 61));
		}
		// Slices wider than the limit are scaled down to it.
		assertEquals(512, PanoramaRendererImpl.cutTiles(Bitmap.createBitmap(8000, 60, Bitmap.Config.ARGB_8888), 512)[0].getBitmap().getWidth());
	}
}
