/*
 * Turns accelerometer and magnetometer readings into a compass heading. On its left half it draws
 * the last stitched image in a blue frame, plus a second frame shifted by the angle turned since
 * the target was locked: green inside the wanted band, red otherwise. Sensors are listened to only
 * while the view is attached. Callers set the image, call updateEndAngle to record heading plus
 * field of view, then lockTarget to adopt it; until then, or with no image, only a blue outline of
 * the left half is drawn.
 */
package com.jaltevo.scamera.ui.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.View;

import com.jaltevo.scamera.storage.TexCoordRotation;
import com.jaltevo.scamera.ui.settings.PhotafSettings;
import com.jaltevo.scamera.ui.viewer.OrientationSensors;

public class StitchImageView extends View implements SensorEventListener {

	private Bitmap image = null;

	/**
	 * Degrees between the current and target heading, clamped to the range -2*fieldOfView to
	 * fieldOfView and turned into pixels in onDraw.
	 */
	private float angleOffset = 0.0f;
	
	private SensorManager sensorManager = null;
	/**
	 * The 60-degree default stays only if reading the horizontal field of view from settings
	 * fails.
	 */
	private float fieldOfView = 60.0f;
	/**
	 * These ratios bound the on-target band as fractions of the field of view: with 60 degrees, an
	 * offset from -24 to -12 degrees counts as on target.
	 */
	public float minOffsetRatio = 0.2f;
	public float maxOffsetRatio = 0.4f;
	private boolean onTarget = false;
	
	// Orientation Sensor variables.
	private float[] rotationMatrix = new float[16];
	private float[] inclinationMatrix = new float[16];
	private boolean magneticReady = false;
	private float[] magneticField = new float[3];
	private float[] gravity = new float[3];
	private float[] remappedMatrix = new float[16];
	private float[] orientationAngles = new float[3];

	/**
	 * -1 marks a heading as unset; real headings lie in the range 0 to 360.
	 */
	private float currentAzimuth = -1.0f;
	private float targetAzimuth = -1.0f;
	private float endAzimuth = -1.0f;

	// Texcoord rotation variables
	private OrientationSensors sensorHelper;
    float[] sensorValues = new float[3];
		
	public StitchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		sensorHelper = new OrientationSensors(context);
		sensorManager = sensorHelper.getSensorManager();

		try {
			// The cast fails for a non-Activity context, and the catch then keeps the default
			// field of view.
			PhotafSettings settings = new PhotafSettings((Activity)context);
			fieldOfView = settings.getHFOV();
			invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// API
	
	public final void setImage(Bitmap newImage) {
		image = newImage;
		invalidate();
	}
	
	public final void lockTarget() {
		// If updateEndAngle was never called, endAzimuth is still -1, so the target stays unset
		// and onDraw keeps drawing the plain blue outline.
		targetAzimuth = endAzimuth;
		invalidate();
	}

	/**
	 * Wraps the sum once below 360: a heading of 330 with a 60-degree view gives 390, stored as
	 * 30.
	 */
	public final void updateEndAngle() {
		// Calculate end azimuth
		endAzimuth = currentAzimuth + fieldOfView;
		if (endAzimuth >= 360.0f)
			endAzimuth -= 360.0f;
		invalidate();
	}

	public final void setFieldOfView(float fov) {
		fieldOfView = fov;
		invalidate();
	}
	
	private static void drawBorder(Canvas canvas, int offset, int maxX, int maxY, int color) {
		// The rectangle is inset by 2 px so the 4 px stroke, centred on its edges, stays inside
		// the area; it spans offset to offset + maxX horizontally.
		Rect area = new Rect(offset + 2, 2, maxX - 2 + offset, maxY - 2);
		Paint borderPaint = new Paint();
		borderPaint.setStyle(Style.STROKE);
		borderPaint.setColor(color);
		borderPaint.setStrokeWidth(4);
		canvas.drawRect(area, borderPaint);
	}

	@Override
	protected void onDraw(Canvas canvas) {		
		int width = getWidth();
		int height = getHeight();
		
		// DO NOT Clear the image.
		Paint bg = new Paint();
		bg.setStyle(Style.FILL);
		bg.setColor(Color.TRANSPARENT);
		canvas.drawRect(new Rect(0, 0, width, height), bg);
		
		if (image == null || targetAzimuth < 0.0f) {
			
			drawBorder(canvas, 0, width/2, height, Color.BLUE);
			return;
		}
		
		int widthLeft = width / 2;
		
		// Calculate image dimensions;
		float imageAspect = (float)image.getWidth() / (float)image.getHeight();
		float viewAspect = (float)widthLeft / (float)height;
		int imageWidth;
		int imageHeight;
		// Fits the image into the left half while keeping its aspect: for an 800x300 view the half
		// is 400x300 (aspect 1.33), so a 1000x500 image (aspect 2) is drawn at 400x200.
		if (viewAspect > imageAspect) {
			imageHeight = height;
			imageWidth = (int)(height * imageAspect);
		} 
		else {
			imageWidth = widthLeft;
			imageHeight = (int)(widthLeft / imageAspect);
		}

		// Draw captured image
		canvas.drawBitmap(image, null, new Rect(0, 0, imageWidth, imageHeight), null);
		
		// Draw border 1 - stitched images
		drawBorder(canvas, 0, imageWidth, imageHeight, Color.BLUE);
		
		// Draw border 2 - target
		int targetOffset = (int)(angleOffset * imageWidth / fieldOfView) + imageWidth;
		// The target frame starts one image width to the right and moves by imageWidth/fieldOfView
		// pixels per degree. With a width of 400, a 60-degree view and an offset of -18, it lands
		// at 280; the clamp keeps it between -400 and 800.
		if (onTarget)
			drawBorder(canvas, targetOffset, imageWidth, imageHeight, Color.GREEN);
		else
			drawBorder(canvas, targetOffset, imageWidth, imageHeight, Color.RED);
	}
	
	// Overrides the on Measure event
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {		
		// Read recommended size
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(measureDimension(widthMode, widthSize), measureDimension(heightMode, heightSize));		
	}
	
	// Event for changed size.
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	// Register the sensors when attached.
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Both sensors report to this one listener at game rate, and onSensorChanged tells them
		// apart by type.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
	}
	
	// Unregister the sensors when detached.
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (sensorManager != null)
			sensorManager.unregisterListener(this);
	}	
	
	@Override
	public void onSensorChanged(SensorEvent event) {		
		
		// Texcoord rotation computation.
        sensorValues[0] = event.values[0];
        sensorValues[1] = event.values[1];
        sensorValues[2] = event.values[2];
        // Raw readings are copied into sensorValues before transformCoords gets both arrays and
        // the display rotation; the switch below reads event.values after that call.
        int rotation = sensorHelper.getDisplayRotation();
        TexCoordRotation.transformCoords(rotation, sensorValues, event.values);
            
		switch (event.sensor.getType()) {
		case Sensor.TYPE_MAGNETIC_FIELD:
			magneticField[0] = event.values[0];
			magneticField[1] = event.values[1];
			magneticField[2] = event.values[2];
			magneticReady = true;
			break;
		case Sensor.TYPE_ACCELEROMETER:
			gravity[0] = event.values[0];
			gravity[1] = event.values[1];
			gravity[2] = event.values[2];			
		}				

		// The orientation is recomputed only when a magnetic reading arrives, using the latest
		// gravity. Accelerometer-only events reuse the previous angles, and before the first
		// magnetic event all angles are 0.
		if (magneticReady) {
			magneticReady = false;
			SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, magneticField);
			SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_Z, remappedMatrix);
			SensorManager.getOrientation(remappedMatrix, orientationAngles);
			
			orientationAngles[0] = (float)Math.toDegrees(orientationAngles[0]);
			orientationAngles[1] = (float)Math.toDegrees(orientationAngles[1]);
			orientationAngles[2] = (float)Math.toDegrees(orientationAngles[2]);						
		}
		
		// The azimuth comes in the range -180 to 180 degrees and is shifted into the range 0 to
		// 360, so -90 becomes 270.
		float heading = orientationAngles[0];		
		// Adjusting angle: 0=>360, not -180=>180
		if (heading < 0.0f)
			heading += 360.0f;

		if (heading >= 360.0f)
			heading -= 360.0f;
		currentAzimuth = heading;
		
		if (currentAzimuth < 0.0f)
			return;

		// Nothing to compare until a target is locked
		if (targetAzimuth < 0.0f)
			return;
		
		// Unwraps the 0/360 seam with threshold = 360 - 2*fov (240 for 60). A target of 350 and a
		// current heading of 10 give -340, corrected to 20; a target of 10 and a current heading
		// of 350 give 340, corrected to -20.
		angleOffset = currentAzimuth - targetAzimuth;
		float threshold = 360.0f - 2.0f * fieldOfView ;
		if (Math.abs(angleOffset) > threshold) {
			if (targetAzimuth > threshold)
				angleOffset = currentAzimuth + 360.0f - targetAzimuth;
			else if (currentAzimuth > threshold)
				angleOffset = currentAzimuth - (targetAzimuth + 360.0f);
		}
		
		// The band test uses the unclamped offset and counts only turns in the negative direction,
		// between maxOffsetRatio and minOffsetRatio of the field of view.
		if (angleOffset < 0.0f && angleOffset >= -fieldOfView * maxOffsetRatio && angleOffset <= -fieldOfView * minOffsetRatio)
			onTarget = true;
		else onTarget = false;

		// The clamp applies after the test and only limits how far the target frame is drawn.
		if (angleOffset > fieldOfView)
			angleOffset = fieldOfView;
		else if (angleOffset < -2.0f * fieldOfView)
			angleOffset = -2.0f * fieldOfView;

		invalidate();
	}

	// Use the offered size when bounded, else a default of 300.
	private static int measureDimension(int mode, int size) {		
		// EXACTLY and AT_MOST both take the full offered size; only UNSPECIFIED falls back to 300.
		switch (mode) {
		case MeasureSpec.EXACTLY:
			return size;
		case MeasureSpec.AT_MOST:
			return size;
		case MeasureSpec.UNSPECIFIED:
		default:
			return 300;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
		// Unused
	}
}
