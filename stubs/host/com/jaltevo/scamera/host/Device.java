/*
 * Stands in for the device and system around the app: mounted storage, a compass, an
 * accelerometer, a camera and a stitching service, plus surface, GL, sensor and screenshot
 * helpers.
 */
package com.jaltevo.scamera.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.quarirex.photaf.stitching.StitchingService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the part of the Android device and system around the app under Robolectric: mounted
 * storage, a compass, accelerometer and a camera with white balance modes, a bound stitching
 * service, the launcher, the
 * surfaces and GL thread that Robolectric does not run, and screenshots of what is shown.
 */
public final class Device {

	public static final Sensor ACCELEROMETER = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	public static final Sensor MAGNETIC_FIELD = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

	public static StitchingService stitchingService;

	private Device() {
	}

	/**
	 * Storage mounted, compass and accelerometer present, and StitchingService created and handed
	 * to whoever binds to it, as the system would.
	 */
	public static void prepare() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ACCELEROMETER);
		shadowOf(sensors).addSensor(MAGNETIC_FIELD);
		Camera camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		parameters.set("whitebalance-values", "auto,incandescent,fluorescent,daylight,cloudy-daylight");
		camera.setParameters(parameters);
		camera.release();
		stitchingService = Robolectric.setupService(StitchingService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), StitchingService.class),
				stitchingService.onBind(null));
	}

	/**
	 * Starts the activity that the manifest names for MAIN/LAUNCHER.
	 */
	public static Activity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		return start(main);
	}

	public static Activity start(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Starts the activity that the given one asked for, waiting for it where a worker thread asks.
	 */
	public static Activity follow(Activity from) throws Exception {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return start(next[0]);
	}

	/**
	 * The GL thread's first call, which Robolectric's GLSurfaceView never makes.
	 */
	public static GLSurfaceView.Renderer renderer(GLSurfaceView view) {
		// Only the renderer is handed back. Nothing here calls onSurfaceCreated, onSurfaceChanged
		// or onDrawFrame, which on Android the GL thread calls, so the caller must make those
		// calls itself.
		return ReflectionHelpers.getField(view, "mRenderer");
	}

	/**
	 * The surfaces of the window's SurfaceViews are created, as the system's compositor would, at
	 * the view's size.
	 */
	public static void showSurfaces(View view) {
		if (view instanceof SurfaceView && !(view instanceof GLSurfaceView)) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				// Each callback is told the surface was created and then changed, at the view's
				// laid-out size (0x0 before layout). surfaceDestroyed is never sent, whereas
				// Android sends it when the surface goes away.
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				showSurfaces(((ViewGroup) view).getChildAt(i));
		}
		idle();
	}

	/** The user presses a button of the dialog shown last. */
	public static void answerDialog(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	/** The user picks an item of a list's long-press menu, opened on the given row. */
	public static void selectContextItem(Fragment fragment, int item, int position) {
		fragment.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// The menu info has no target view, and its id equals the row position. On Android
				// a list passes the row's view and the adapter's item id.
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
		idle();
	}

	/** Runs what is due on the main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main thread, its clock going on with real time, until the condition holds, for at
	 * most 20 seconds.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/**
	 * The device held upright and level, turned to the given azimuth as the app's orientation
	 * reads it: an accelerometer and a magnetometer reading, in that order.
	 */
	public static void face(double azimuthDegrees) {
		double a = Math.toRadians(azimuthDegrees - 90);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.SENSOR_SERVICE);
		// Earth's field: 20 uT north, 40 uT down; device y points up, the camera looks along -z.
		float[] gravity = { 0, SensorManager.GRAVITY_EARTH, 0 };
		float[] field = { (float) (-20 * Math.sin(a)), -40, (float) (-20 * Math.cos(a)) };
		// Each reading reaches the listeners once, synchronously, with accuracy 3, while a device
		// keeps sending readings.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(ACCELEROMETER).setValues(gravity).setAccuracy(3).build(), ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(MAGNETIC_FIELD).setValues(field).setAccuracy(3).build(), MAGNETIC_FIELD);
	}

	/**
	 * A camera picture: a 640x480 JPEG whose colour tells the picture apart.
	 */
	public static byte[] scene(int index) {
		Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		// The hue steps 40 degrees per index, so index 9 (hue 360, which is 0) repeats the colour
		// of index 0.
		picture.eraseColor(Color.HSVToColor(new float[] { (index * 40) % 360, 0.8f, 0.9f }));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/**
	 * Draws the activity's window into target/screens/name.png.
	 */
	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
