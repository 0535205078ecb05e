/*
 * A level driven by the accelerometer: onSensorChanged turns one gravity component into a tilt
 * percentage, and onDraw places and colours a bubble from it. The view's shape picks the axis
 * again on every event and every draw. The listener is registered when the view is built and
 * removed by stop. stop also drops the manager, so a second call does nothing.
 */
package com.jaltevo.scamera.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A spirit level fed by the accelerometer. A level wider than high shows the sideways tilt (x
 * axis), the other one the forward tilt (z axis). The bubble turns green within the tilt that
 * CameraPreview accepts for a capture.
 */
public class BubbleLevel extends View implements SensorEventListener {

	/** Tilt, in percent of gravity, that still counts as level (CameraPreview's threshold). */
	private static final float LEVEL_PERCENT = 15.0f;

	private SensorManager sensorManager;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** Tilt in percent of gravity, -100..100. */
	private float tilt = 0;

	public BubbleLevel(Context context, AttributeSet attrs) {
		super(context, attrs);
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null)
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_UI);
	}

	public final void stop() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
			sensorManager = null;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float g = getWidth() >= getHeight() ? event.values[0] : event.values[2];
		// For example, an x reading of 4.9 m/s² gives about 50. Readings beyond gravity, as in a
		// shake, are held at ±100.
		tilt = Math.max(-100, Math.min(100, 100 * g / SensorManager.GRAVITY_EARTH));
		invalidate();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		boolean horizontal = w >= h;
		paint.setColor(0x80000000);
		canvas.drawRect(0, 0, w, h, paint);
		// For example, a 300 by 60 level has radius 30 and span 120. Tilt 50 moves the bubble 60
		// to the right, to centre x 210, and at ±100 the bubble touches an end.
		float radius = Math.min(w, h) / 2.0f;
		float span = (horizontal ? w : h) / 2.0f - radius;
		float offset = span * tilt / 100;
		// A tilt strictly under 15 percent is green; exactly 15 is red.
		paint.setColor(Math.abs(tilt) < LEVEL_PERCENT ? Color.GREEN : Color.RED);
		if (horizontal)
			canvas.drawCircle(w / 2.0f + offset, h / 2.0f, radius, paint);
		else
			canvas.drawCircle(w / 2.0f, h / 2.0f + offset, radius, paint);
	}
}
