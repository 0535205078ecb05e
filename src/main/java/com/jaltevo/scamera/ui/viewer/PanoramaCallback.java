/*
 * Two callbacks from the renderer to its owner. ViewPanoramaActivity answers onReady by loading
 * the file.
 */
package com.jaltevo.scamera.ui.viewer;

/**
 * The owner of a PanoramaRendererImpl: told which panorama is being loaded, and when the GL
 * surface is ready for one.
 */
public interface PanoramaCallback {
	void onFileSelected(String fileName);

	void onReady();
}
