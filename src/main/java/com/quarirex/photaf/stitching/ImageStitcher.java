/*
 * Declares entry points into a native library, plus a Java helper that rotates a bitmap. Images
 * reach native code either as one array of paths with their count, or one path per call between a
 * start call and an end call that takes coverage, output name and a cancel flag. Progress comes
 * back through the ProgressUpdate callback passed to stitchImagesPath or stitchImagesStart.
 */
package com.quarirex.photaf.stitching;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ImageStitcher {
	/**
	 * Receives the stitcher's progress: percent done, and the percent it expects to reach by the
	 * next callback.
	 */
	public interface ProgressUpdate {
		void progressCallback(int percent, int nextPercent);
	}

	/**
	 * Filled by readHardwareInfo.
	 */
	public static class HardwareInfo {
		public int numberOfCores;
		public long totalMemory;
		public boolean isNvidia;
	}

	static {
		// Runs once, when the class is first initialized, so the native methods below are linked
		// before any call; a missing library throws at that point.
		System.loadLibrary("fastPhotaf");
	}

	public static native void stitchImagesPath(String[] imageFilePathArr,
			String outputFileName, int imageCount, float panoramaCoverage,
			boolean horizontal_compensations, float maxBlendWindow, int numberOfThreads, boolean adjustBrightness,boolean deVignetting, boolean limitResolution,
			ImageStitcher.ProgressUpdate progressInterface);

	public static native void stitchImagesStart(boolean horizontal_compensations, float maxBlendWindow, int numberOfThreads, boolean adjustBrightness,boolean deVignetting, boolean limitResolution,
			ImageStitcher.ProgressUpdate progressInterface);

	public static native void readHardwareInfo(HardwareInfo hardwareInfo);

	public static native void stitchImagesAddImage(String imageFilePath);

	public static native void stitchImagesEnd(float panoramaCoverage,
			String outputFileName, boolean cancel);

	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees)
	{
    	Matrix matrix = new Matrix();
        matrix.postScale(1f,1f);
        matrix.postRotate(degrees);
        
        // The matrix rotates about the origin and createBitmap sizes the result to the rotated
        // bounds, so 90 or 270 degrees swaps width and height; the final true turns on filtering.
        Bitmap rotatedBitmap= Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(),bitmap.getHeight(), matrix, true);
       
        return rotatedBitmap;
        
	}
}
