/*
 * Wraps the context and looks both services up again on every call, so nothing is cached between
 * calls.
 */
package com.jaltevo.scamera.ui.viewer;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.WindowManager;

/**
 * Shares the sensor manager and tells how the display is turned, so sensor axes can be mapped to
 * the screen with TexCoordRotation.
 */
public class OrientationSensors {

	private final Context context;

	public OrientationSensors(Context context) {
		this.context = context;
	}

	public SensorManager getSensorManager() {
		return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * The display's rotation index, 0 to 3 (Surface.ROTATION_0 to ROTATION_270).
	 */
	public int getDisplayRotation() {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
	}

	/**
	 * Returns the same 0 to 3 value as getDisplayRotation.
	 */
	public int getOrientationMode() {
		return getDisplayRotation();
	}
}
