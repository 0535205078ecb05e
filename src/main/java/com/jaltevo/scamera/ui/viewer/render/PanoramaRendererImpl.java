/*
 * Shows a panorama with OpenGL ES 1 by cutting the image into DIVISIONS vertical slices, one
 * texture per sphere segment. loadFile decodes and cuts the image on the caller's thread. It then
 * swaps in the new tiles under the object lock and flags them for upload. onDrawFrame runs on the
 * GL thread: it deletes the textures of replaced tiles, uploads pending tiles and draws every
 * segment turned by angle. initialize must run before anything is drawn. A new surface loses its
 * textures, so onSurfaceCreated tells the owner, through the callback, to load again.
 */
package com.jaltevo.scamera.ui.viewer.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLU;

import com.jaltevo.scamera.storage.FileStorage;
import com.jaltevo.scamera.ui.viewer.PanoramaCallback;
import com.jaltevo.scamera.ui.viewer.gl.SphereMesh;
import com.jaltevo.scamera.ui.viewer.gl.TextureTile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Cuts the panorama image into one texture tile per sphere segment, side by side around the full
 * circle, and draws the segments turned by the angle. Loading works on any thread; the tiles reach
 * GL on the next frame.
 */
public class PanoramaRendererImpl implements PanoramaRenderer {

	/** Segments around the circle; each gets one vertical slice of the image. */
	public static final int DIVISIONS = 8;

	/** Largest texture side for the viewer, and for the wallpaper, which keeps less in memory. */
	static final int MAX_TEXTURE = 1024;
	static final int MAX_WALLPAPER_TEXTURE = 512;

	/**
	 * Told which file was chosen on every load, and told when the surface is ready.
	 */
	private final PanoramaCallback callback;
	private final int maxTexture;
	private PanoramaListener listener = null;
	/**
	 * Built by initialize and cleared by release; nothing is drawn while it is null.
	 */
	private SphereMesh[] segments = null;
	/**
	 * The current slices, tile i going with segment i; null when nothing is loaded. The object
	 * lock guards this field, uploadPending and staleTiles.
	 */
	private TextureTile[] tiles = null;
	/**
	 * Set when the tiles hold bitmaps not yet sent to GL; the next frame uploads them and clears
	 * the flag.
	 */
	private boolean uploadPending = false;
	/**
	 * Tiles replaced or unloaded off the GL thread. Their GL textures can only be deleted inside
	 * onDrawFrame.
	 */
	private final List<TextureTile> staleTiles = new ArrayList<TextureTile>();
	/**
	 * Read only in onSurfaceChanged, so a change takes effect the next time the surface is sized.
	 */
	private boolean interactive = true;
	/**
	 * Volatile because the UI thread writes it and the GL thread reads it without taking the lock.
	 */
	private volatile float angle = 0;

	public PanoramaRendererImpl(Context context, PanoramaCallback callback, boolean wallpaper) {
		this.callback = callback;
		this.maxTexture = wallpaper ? MAX_WALLPAPER_TEXTURE : MAX_TEXTURE;
	}

	@Override
	public synchronized void initialize() {
		// Segment i of DIVISIONS; onDrawFrame pairs it with tile i.
		segments = new SphereMesh[DIVISIONS];
		for (int i = 0; i < DIVISIONS; i++)
			segments[i] = new SphereMesh(i, DIVISIONS);
	}

	@Override
	public void reset() {
		angle = 0;
	}

	@Override
	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	@Override
	public void setListener(PanoramaListener listener) {
		this.listener = listener;
	}

	@Override
	public void setAngle(float angle) {
		this.angle = angle;
	}

	/**
	 * A folder's HD panorama is taken when present, else its standard one.
	 */
	@Override
	public void loadFile(String fileName) {
		// The callback hears of the file before decoding, even when decoding then fails.
		callback.onFileSelected(fileName);
		if (listener != null)
			listener.onLoadStart();
		String path = fileName;
		// A name with no leading slash is a saved folder, whose HD picture is tried first; an
		// absolute path is decoded as given.
		if (!fileName.startsWith("/")) {
			path = FileStorage.getHdPicPath(fileName);
			if (!new File(path).exists())
				path = FileStorage.getPanoramaPicPath(fileName);
		}
		Bitmap image = BitmapFactory.decodeFile(path);
		// A missing or undecodable file also drops the panorama shown before, then reports the
		// error with the name that was passed in.
		if (image == null) {
			unload();
			if (listener != null)
				listener.onLoadError(fileName);
			return;
		}
		// The cutting happens outside the lock, so the GL thread keeps drawing the old tiles
		// meanwhile. The full image is recycled right away, since only the slices are kept.
		TextureTile[] newTiles = cutTiles(image, maxTexture);
		image.recycle();
		// Swapping under the lock means onDrawFrame never sees tiles half replaced; unload moves
		// the old tiles to staleTiles.
		synchronized (this) {
			unload();
			tiles = newTiles;
			uploadPending = true;
		}
		if (listener != null)
			listener.onLoadFinished(fileName);
	}

	/**
	 * Slice i holds image columns i * width / DIVISIONS up to (i + 1) * width / DIVISIONS, scaled
	 * to fill its whole texture, at most maxTexture on a side.
	 */
	static TextureTile[] cutTiles(Bitmap image, int maxTexture) {
		TextureTile[] result = new TextureTile[DIVISIONS];
		int width = image.getWidth();
		int height = image.getHeight();
		for (int i = 0; i < DIVISIONS; i++) {
			// Integer division spreads the remainder. Width 1003 gives slices starting at 0, 125,
			// 250, 376, 501, 626, 752 and 877 and ending at 1003, each 125 or 126 wide, with no
			// gap or overlap.
			int left = i * width / DIVISIONS;
			int right = (i + 1) * width / DIVISIONS;
			// Each side is capped on its own. A 4096x1024 image with maxTexture 1024 gives
			// 512x1024 tiles. A 16000x2000 image gives 1024x1024 tiles, so each 2000-wide slice is
			// squeezed.
			result[i] = new TextureTile(Math.min(right - left, maxTexture), Math.min(height, maxTexture));
			Bitmap texture = result[i].getBitmap();
			// Drawing the slice rectangle onto the whole texture scales it wherever a side was
			// capped.
			new Canvas(texture).drawBitmap(image, new Rect(left, 0, right, height),
					new Rect(0, 0, texture.getWidth(), texture.getHeight()), null);
		}
		return result;
	}

	@Override
	public synchronized void unload() {
		if (tiles != null) {
			for (TextureTile tile : tiles) {
				// The bitmap is freed now; the GL texture waits in staleTiles for the GL thread.
				tile.releaseBitmap();
				staleTiles.add(tile);
			}
			tiles = null;
		}
		// Cleared together with the tiles, so no frame tries an upload for them.
		uploadPending = false;
	}

	@Override
	public synchronized void release() {
		unload();
		// With no segments onDrawFrame draws nothing; initialize must run again before reuse.
		segments = null;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glClearColor(0, 0, 0, 1);
		gl.glDisable(GL10.GL_DITHER);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		// A new surface has no textures; the owner loads its panorama again.
		synchronized (this) {
			// Their texture names belonged to the old context, so they are dropped without a
			// delete call.
			staleTiles.clear();
		}
		callback.onReady();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		// The projection is rebuilt on every size change. Below, the height is floored at 1 so a
		// zero height never divides by zero.
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// The band spans 45 degrees of height; the wallpaper shows all of it, the viewer a little
		// closer.
		GLU.gluPerspective(gl, interactive ? 40.0f : 45.0f, (float) width / Math.max(1, height), 0.1f, 10.0f);
		// Left in modelview mode, which onDrawFrame relies on when it loads the identity and
		// rotates.
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}

	@Override
	public synchronized void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		// Runs first in every frame because only the GL thread may delete textures. The whole
		// method holds the lock, so loadFile cannot swap tiles in mid-frame.
		for (TextureTile tile : staleTiles)
			tile.deleteTexture(gl);
		staleTiles.clear();
		if (tiles == null || segments == null)
			return;
		// Uploads happen once per load. The bitmaps are released right after, so a tile is then
		// only its GL texture.
		if (uploadPending) {
			for (TextureTile tile : tiles) {
				tile.uploadTexture(gl);
				tile.releaseBitmap();
			}
			uploadPending = false;
		}
		gl.glLoadIdentity();
		// Turns the band about the y axis by the angle read from the volatile field once per
		// frame.
		gl.glRotatef(angle, 0, 1, 0);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		for (int i = 0; i < DIVISIONS; i++) {
			tiles[i].bindTexture(gl);
			segments[i].draw(gl);
		}
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
