/*
 * One callback for each processed frame, carrying that frame's thumbnail bitmap.
 */
package com.jaltevo.scamera.ui.camera;

import android.graphics.Bitmap;

/**
 * Told by CameraPreview after each processed frame, on the capture thread.
 */
public interface PreviewListener {
	void onThumbnail(Bitmap thumbnail);
}
