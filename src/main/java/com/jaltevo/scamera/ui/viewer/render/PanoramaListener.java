/*
 * Callbacks that report when a panorama load starts, when it finishes with the file name, or when
 * it fails.
 */
package com.jaltevo.scamera.ui.viewer.render;

/**
 * Follows the loading of a panorama into the renderer.
 */
public interface PanoramaListener {
	void onLoadStart();

	void onLoadFinished(String fileName);

	void onLoadError(String error);
}
