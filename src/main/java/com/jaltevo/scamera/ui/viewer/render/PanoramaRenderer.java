/*
 * Sets out how an OpenGL surface shows a panorama. Call initialize before drawing, load or unload
 * an image as needed, turn it with setAngle, and free everything with release.
 */
package com.jaltevo.scamera.ui.viewer.render;

import android.opengl.GLSurfaceView;

/**
 * Draws a panorama on the inside of a band around the viewer, turned by an angle.
 */
public interface PanoramaRenderer extends GLSurfaceView.Renderer {
	void initialize();

	void reset();

	void setInteractive(boolean interactive);

	void setListener(PanoramaListener listener);

	/**
	 * Loads the panorama of a saved folder, or the image file at an absolute path.
	 */
	void loadFile(String fileName);

	void unload();

	void release();

	/**
	 * Degrees the panorama is turned about the vertical axis.
	 */
	void setAngle(float angle);
}
