/*
 * Hosts the live camera preview for a panorama capture and decides on its own when each frame is
 * taken. Accelerometer and magnetic events from setCamera's sensor registration feed
 * onSensorChanged, which derives an azimuth, steers the on-screen arrow and calls takePicture once
 * the device has turned far enough past the previous frame. The JPEG bytes come back through
 * takePictureAsync to CaptureThread, which runs processPictureData one frame at a time.
 * processPictureData decodes, rotates, scales and saves each frame, queues background stitch jobs,
 * and either continues, prompts or calls finishPanorama. setCamera, setStitchImageView and
 * setStitchingService must be called before the surface reports its size, because
 * configureParameters and the capture path use those objects.
 */
package com.jaltevo.scamera.ui.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.quarirex.photaf.stitching.StitchConfiguration;
import com.quarirex.photaf.stitching.StitchingService;
import com.jaltevo.scamera.R;
import com.jaltevo.scamera.storage.ErrorLogger;
import com.jaltevo.scamera.storage.FileStorage;
import com.jaltevo.scamera.storage.TexCoordRotation;
import com.jaltevo.scamera.ui.settings.PhotafSettings;
import com.jaltevo.scamera.ui.stitching.StitchPanoramaActivity;
import com.jaltevo.scamera.ui.viewer.OrientationSensors;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Registers itself for three callback sources: sensor events, location updates and surface
 * lifecycle events.
 */
public class CameraPreview extends ViewGroup implements SensorEventListener,
		LocationListener, SurfaceHolder.Callback {
	
	/**
	 * When true, every saved frame also queues BG_START, BG_ADD and BG_FINISH jobs on
	 * stitchingService; the constructor overwrites it from settings.
	 */
	private boolean backgroundStitching = true;
	
	private static final String TAG = "Panorama_Camera";

	private SurfaceHolder surfaceHolder = null;
	private Camera camera = null;
	NewPanoramaActivity activity = null;

	/**
	 * Guards camera.startPreview/stopPreview together with the previewRunning flag.
	 */
	private Object cameraLock = new Object();

	private StitchingService stitchingService;

	/**
	 * In portrait mode this chooses a -90 degree rotation of each decoded frame instead of +90.
	 */
	private boolean htcHack = false;

	private boolean portraitMode = false;
	/**
	 * takePicture also clears this before camera.takePicture, and takePictureAsync restarts the
	 * preview afterwards.
	 */
	boolean previewRunning = false; // if camera preview is running

	/**
	 * Set by takePicture and cleared by processPictureData only while more frames are needed, so
	 * no capture starts after the last frame.
	 */
	private boolean captureInProgress = false;
	private String flashMode = "";
	private String sceneMode = "";
	
	/**
	 * Defaults kept when configureParameters finds no usable picture size.
	 */
	private int pictureWidth = 640;
	private int pictureHeight = 480;

	/**
	 * Count of frames processed so far; frame n is saved as file index n, because
	 * processPictureData increments this before it saves.
	 */
	int bitmapIndex = 0;
	/**
	 * Snapshot of targetAngle taken in takePicture; onSensorChanged measures how far the device
	 * has turned from it.
	 */
	private float captureStartAngle = 0;
	/**
	 * Last azimuth, normalised to 0..360, at which the device counted as aligned.
	 */
	float targetAngle = 0;
	float targetRawAzimuth = 0;
	float rawAzimuth = 0;
	
	/**
	 * currentAngle of the first frame; processPictureData compares later frames against it to
	 * detect a full turn.
	 */
	private float firstBearing = 0;
	
	/**
	 * startAngle of the first frame, passed to the stitcher as m_Angle.
	 */
	private float firstAngleForCompass = 0;
	/**
	 * Total degrees covered: the first frame adds fieldOfView and each later frame adds
	 * frameAngle.
	 */
	private float panoramaCoverage = 0;

	/**
	 * Allowed overlap with the previous frame as a fraction of fieldOfView: with 60 degrees the
	 * overlap must be 12..24 degrees, so the turn must be 36..48 degrees.
	 */
	public float minTargetRatio = 0.2f;
	public float maxTargetRatio = 0.4f;	

	/**
	 * Degrees covered by one frame in the panning direction; read from settings, then checked and
	 * replaced in configureParameters if out of range.
	 */
	private float fieldOfView = 60.0f;
	/**
	 * Starts at 60, the value fieldOfView has when this initializer runs; onSensorChanged later
	 * stores the turn actually measured at the last alignment.
	 */
	private float frameAngle = fieldOfView;
	/**
	 * Once true, takePicture refuses further captures and processPictureData finishes or prompts.
	 */
	private boolean readyForStitching = false;
	private boolean autoFocus = false;
	/**
	 * Volatile because CaptureThread writes it in processPictureData while the sensor callback
	 * reads it.
	 */
	volatile boolean takingPicture = false;

	private String folderName = "Default";
	private Bitmap thumbnail = null; 
	
	private SensorManager sensorManager = null;

	private boolean exposureSupported = false;
	private boolean whiteBalanceSupported = false;
	private boolean flashSupported = false;

	/**
	 * 16-element buffers, which SensorManager.getRotationMatrix accepts as 4x4 matrices.
	 */
	private float[] rotationMatrix = new float[16];
	private float[] inclinationMatrix = new float[16];

	/**
	 * Set by each magnetic event and cleared once the orientation is recomputed, so angles are
	 * refreshed only after a magnetic reading.
	 */
	private boolean hasMagneticField = false;
	private float[] geomagneticValues = new float[3];
	private float[] gravityValues = new float[3];

	private float[] remappedMatrix = new float[16];
	/**
	 * Azimuth, pitch and roll in degrees after onSensorChanged converts them from radians.
	 */
	private float[] orientationAngles = new float[3];
	
	private boolean aligned = false;

	boolean panoramaRunning = false;

	/**
	 * Alignment counter clamped to -5..2000; positive values keep the device counted as aligned
	 * for a few events after it drifts.
	 */
	private int onTargetCount = 0;
	private SoundPool soundPool = null;
	private int beepSoundId = 0;
	private boolean playBeep = true;
	boolean shutterSound = true;
	private boolean vibrate = false;

	private boolean highQuality = false;
	private boolean maxQuality = false;
	private boolean promptBeforeStitch = false;
	private boolean geoTagging = false;

	volatile boolean cameraReady = false;
	ArrowDirection direction = ArrowDirection.DirectionOnTarget;
	/**
	 * Bound to the looper of the thread that builds the view, so tasks posted from CaptureThread
	 * run there.
	 */
	private Handler handler = new Handler();
	AudioManager audioManager = null;
	private Vibrator vibrator = null;

	private LocationManager locationManager = null;
	/**
	 * Counters used only for the surface callback log lines.
	 */
	int surfaceCreatedCount = 0;
	int surfaceChangedCount = 0;

	private ImageButton whiteBalanceButton;
	
	private Button exposureButton;
	Toast portraitToast;
	Toast landscapeToast;
	
	private ImageButton flashButton;
	private List<Camera.Size> supportedPreviewSizes;
	Camera.Size previewSize;
	public int minExposureCompensation = 0;
	public int maxExposureCompensation = 0;
	
	private PreviewListener previewListener = null;
	
	/**
	 * Started in the constructor and interrupted by release.
	 */
	CaptureThread captureThread = new CaptureThread();
	
	/**
	 * Reset to true by every setCamera call; the first capture without autofocus locks exposure
	 * and white balance and then clears it.
	 */
	boolean aeLockPending = true;

	Camera.ShutterCallback shutterCallback = new ShutterListener(this);
	
	/**
	 * Once set by cancelStitching or finishPanorama, processPictureData drops every further frame.
	 */
	boolean finishing = false;
	
	/**
	 * Gravity X from the previous sensor event, used to detect the moment the tilt crosses the
	 * dead angle.
	 */
	float lastGravityX = 0.0f;
	/**
	 * Pitch and roll are expressed as percent of standard gravity, not as degrees.
	 */
	float pitch = 0.0f;
	float roll = 0.0f;
	float gravityY = 0.0f;
	float [] sensorValues = new float[3];
	/**
	 * Reset by setCamera; onSensorChanged sets it on the first event reported with accuracy 0.
	 */
	boolean calibrated = false;
	/**
	 * Cleared when a turn-device toast is shown and set again once the tilt goes back inside the
	 * dead angle.
	 */
	boolean canShowToast = true;
	
	/**
	 * Posted after every sensor event to refresh the UI.
	 */
	Runnable updateRunnable = new PreviewUpdateTask(this);	
	StitchImageView stitchImageView = null;
	/**
	 * The first camera gets its preview display in surfaceCreated; later cameras get it directly
	 * in setCamera.
	 */
	boolean firstCameraSetup = true;

	/**
	 * Filled from lastLocation only in finishPanorama; saveConfiguration reads these fields.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Best location so far, chosen by onLocationChanged or seeded by fetchLastLocation.
	 */
	private Location lastLocation;
	
	// our OrientationHandler, NOT SensorManager..
	private OrientationSensors orientationHelper;
	/**
	 * The only child view; onLayout positions it with getChildAt(0).
	 */
	private SurfaceView surfaceView;

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);

		// everytime a new CameraPreview() object is instanced,
		// get our internal SensorManager instance and ask it to share
		// its resources to which we add a new SensorEventListener
		// (which is actually the correct event-type)..
		orientationHelper = new OrientationSensors(context);
		// Listeners are not registered here; setCamera registers them once a camera exists.
		sensorManager = orientationHelper.getSensorManager();

		Log.d(TAG, "Device Model:" + android.os.Build.MODEL);
		Log.d(TAG, "Device PRODUCT:" + android.os.Build.PRODUCT);

		// If reading settings throws, the fields already read keep their new values and the rest
		// keep their defaults.
		try {
			PhotafSettings settings = new PhotafSettings((Activity) context);
			autoFocus = settings.getAutoFocus();
			vibrate = settings.getVibrate();
			playBeep = settings.getPlayBeep();
			shutterSound = settings.getShutterSound();
			highQuality = false;
			maxQuality = false;
			// Quality 1 selects high quality, 2 selects maximum quality, and any other value
			// leaves both false.
			if (settings.getQuality() == 1) {
				highQuality = true;
			}
			if (settings.getQuality() == 2) {
				maxQuality = true;
			}
			htcHack = settings.getHtcHack();
			portraitMode = settings.getPortraitMode();
			promptBeforeStitch = settings.getPromptBeforeStitch();
			geoTagging = settings.getGeoTagging();			

			backgroundStitching = settings.getBackgroundStitching();

			// In portrait mode frames are rotated by 90 degrees, so the panning direction runs
			// along the camera's vertical field of view.
			if (portraitMode) {
				fieldOfView = settings.getVFOV();
			} else {
				fieldOfView = settings.getHFOV();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Outside the try block, so a context that is not a NewPanoramaActivity makes the
		// constructor throw.
		activity = (NewPanoramaActivity) context;
		audioManager = (AudioManager) this.getContext().getSystemService(Context.AUDIO_SERVICE);

		// Fetched only when vibration is enabled; every later use checks for null.
		if (vibrate) {
			vibrator = (Vibrator) this.getContext().getSystemService(
					Context.VIBRATOR_SERVICE);
		}

		surfaceView = new SurfaceView(context);
		addView(surfaceView);

		// Up to 4 streams on the music stream. The beep plays on the same stream.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		// The beep is played in onSensorChanged when the device first becomes aligned.
		beepSoundId = soundPool.load(context, R.raw.beep, 1);

		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Push buffers are required for a camera preview surface on old API levels; later levels
		// ignore this setting.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		setFocusable(true);
		setFocusableInTouchMode(true);
		// The thread blocks on its queue until the first frame arrives.
		captureThread.start();
	}

	/**
	 * Called from surfaceChanged with the parameters that are applied right after it returns; it
	 * edits them in place and also sets exposure range, picture size, fieldOfView, flash and scene
	 * fields and the support flags. It calls stitchImageView.setFieldOfView, so an unset view
	 * throws into the outer catch and every later step in this method is skipped.
	 */
	private void configureParameters(Camera.Parameters parameters) {
		// Target picture width window in pixels; high and maximum quality move it to 1024..1600.
		int targetPictureWidthMin = 640;
		int targetPictureWidthMax = 1024;
		Camera.Size sizeBest = null;

		try {
			if (parameters != null) {
				// Exposure compensation getters exist from API level 8.
				if (Build.VERSION.SDK_INT >= 8) {
					minExposureCompensation = parameters.getMinExposureCompensation();
					maxExposureCompensation = parameters.getMaxExposureCompensation();					
					
					int maxExposure = parameters.getMaxExposureCompensation();
					int minExposure = parameters.getMinExposureCompensation();
					// A range of 0..0 means exposure compensation is not supported, so the
					// exposure button stays hidden.
					if (minExposure == 0 && maxExposure == 0) {
						Log.i(TAG, "Froyo but Exposure not supported");
					} else {
						exposureSupported = true;
						updateExposureText(parameters.getExposureCompensation());						
						Log.i(TAG, "Exposure: " + minExposure + " " + maxExposure);
					}
				}

				// Check the picture format and set it to JPEG if supported
				try {
					List<Integer> pictures = parameters
							.getSupportedPictureFormats();
					if (pictures != null) {
						for (Integer intg : pictures) {
							if (intg == ImageFormat.JPEG) {
								parameters.setPictureFormat(ImageFormat.JPEG);
								break;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Choice order: the last size whose width is in the window, then the last 4:3 size
				// in the window, then for maximum quality the last size 1600..2048 wide with an
				// aspect ratio between about 1.03 and 1.63. Example for [2048x1536, 1600x1200,
				// 1280x720] at high quality: the last in-window size is 1280x720, but 1600x1200 is
				// 4:3 and wins.
				List<Camera.Size> supportedPictureSizes = parameters
						.getSupportedPictureSizes();
				if (supportedPictureSizes != null) {
					boolean found = false;
					Camera.Size size43 = null;
					Camera.Size sizeMin = null;

					if (highQuality) {
						targetPictureWidthMin = 1024;
						targetPictureWidthMax = 1600;
					}
					if (maxQuality) {
						targetPictureWidthMin = 1024;
						targetPictureWidthMax = 1600;
					}
					// Under maximum quality, found is set for every size, so the smallest-size
					// fallback is skipped and, with no match, the previous pictureWidth and
					// pictureHeight are requested.
					for (Camera.Size i : supportedPictureSizes) {
						if ((i.width >= targetPictureWidthMin)
								&& (i.width <= targetPictureWidthMax)) {
							// always pick last supported
							pictureWidth = i.width;
							pictureHeight = i.height;
							found = true;
							// Integer cross-multiplication tests for 4:3 without floating point:
							// 1024*3 and 768*4 are both 3072.
							if (i.width * 3 == i.height * 4) {
								// we have exactly 4/3 picture size
								size43 = i;
							}
						}
						if (maxQuality) {
							found = true;
							if ((i.width >= 1600) && (i.width <= 2048)) {
								if (((float) i.width / i.height < 1.6333334f)
										&& ((float) i.width / i.height > 1.0333333f)) {
									sizeBest = i;
								}
							}
						}

						// Starts from the first size, then takes any narrower size wider than 400:
						// [1280x720, 800x600, 320x240] gives 800x600.
						if (sizeMin != null) {
							// 640x480 is ideal, take smallest resolution above
							// 400 pixels
							if (i.width < sizeMin.width && i.width > 400) {
								sizeMin = i;
							}
						} else {
							sizeMin = i;
						}
					}
					if (found && size43 != null) {
						pictureWidth = size43.width;
						pictureHeight = size43.height;
					}
					if (found && sizeBest != null) {
						pictureWidth = sizeBest.width;
						pictureHeight = sizeBest.height;
					}
					if (!found && sizeMin != null) // we have nothing - take minimum
					{
						pictureWidth = sizeMin.width;
						pictureHeight = sizeMin.height;
					}

					Log.i(TAG, "Using camera resolution of: " + pictureWidth
							+ " " + pictureHeight);
					parameters.setPictureSize(pictureWidth, pictureHeight);
				} else {
					// set default:
					parameters.setPictureSize(640, 480);
				}

				// Set FOV
				float hfov = 0.0f;
				float vfov = 0.0f;
				float focal = 0.0f;

				try {
					if (Build.VERSION.SDK_INT >= 8) {
						// Looked up by reflection; any failure lands in the catch and leaves all
						// three angles at 0, which then fails the range checks below.
						Class<?> parametersClass = parameters.getClass();
						Method hfovMethod = parametersClass.getDeclaredMethod(
								"getHorizontalViewAngle");
						Method vfovMethod = parametersClass.getDeclaredMethod(
								"getVerticalViewAngle");
						Method focalMethod = parametersClass.getDeclaredMethod(
								"getFocalLength");

						hfov = ((Float) hfovMethod.invoke(parameters)).floatValue();
						vfov = ((Float) vfovMethod.invoke(parameters)).floatValue();
						focal = ((Float) focalMethod.invoke(parameters)).floatValue();
						Log.v(TAG, "Camera fov h =" + hfov);
						Log.v(TAG, "Camera fov v =" + vfov);
						Log.v(TAG, "Camera focal =" + focal);

						// When the camera reports equal angles, vfov is derived from the picture
						// aspect: hfov 60 at 640x480 gives 45; a result outside 30..60 reverts to
						// hfov.
						if ((hfov == vfov) && (pictureWidth > 0)
								&& (pictureHeight > 0)) {
							if (pictureWidth > pictureHeight) {
								vfov = hfov * pictureHeight / pictureWidth;
							}
							if (vfov > 60.0f || vfov < 30.0f) {
								// fall back to horizontal
								vfov = hfov;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					ErrorLogger.logError("Cannot get fov data, probably this is not froyo...");
				}

				// The settings value is kept when it is in range, otherwise the camera's angle is
				// tried, otherwise a constant: portrait accepts 30..60 with 45 as the fallback,
				// landscape accepts 35..65 with 60.
				if (portraitMode) {
					if (fieldOfView > 60.0f || fieldOfView < 30.0f) {
						Log.v(TAG, "Using default vetical fov");
						fieldOfView = vfov;
					}

					if (fieldOfView > 60.0f || fieldOfView < 30.0f) {
						Log.v(TAG, "Default vfov not good, reverting to 45");
						fieldOfView = 45.0f;
					}
				} else {
					if (fieldOfView > 65.0f || fieldOfView < 35.0f) {
						Log.v(TAG, "Using default horizontal fov");
						fieldOfView = hfov;
					}

					if (fieldOfView > 65.0f || fieldOfView < 35.0f) {
						Log.v(TAG, "Default hfov not good, reverting to 60");
						fieldOfView = 60.0f;
					}
				}

				// Passes the same angle to the overlay view so its target drawing matches the
				// capture logic.
				stitchImageView.setFieldOfView(fieldOfView);

				// Set type of image - probably JPEG anyway...
				parameters.setPictureFormat(ImageFormat.JPEG);

				// Set compression
				parameters.setJpegQuality(100);

				// Check if steadyphoto is supported
				List<String> sceneModes = parameters.getSupportedSceneModes();
				if (sceneModes != null) {
					if (sceneModes.indexOf(Camera.Parameters.SCENE_MODE_STEADYPHOTO) != -1) {
						parameters
								.setSceneMode(Camera.Parameters.SCENE_MODE_STEADYPHOTO);
						Log.d(TAG, "Using SCENE_MODE_STEADYPHOTO scene mode...");
					}
				}

				// Check if flashless it supported
				List<String> flashModes = parameters.getSupportedFlashModes();
				if (flashModes != null) {

					// The flash button is shown only when more than one flash mode exists.
					if (flashModes.size() > 1) {
						flashSupported = true;
					}
					for (String s : flashModes) {
						if (s.equals(Camera.Parameters.FLASH_MODE_OFF)) {
							parameters
									.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							break;
						}
					}
				}

				List<String> focusModes = parameters.getSupportedFocusModes();
				// Without autofocus the fixed focus mode is chosen when available.
				if (!autoFocus) {
					// no auto focus
					if (focusModes != null) {
						if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
							parameters
									.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
						}
					}
				} else {
					if (focusModes != null
							&& focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
						parameters
								.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					} else {
						// Autofocus is switched off when the camera lacks FOCUS_MODE_AUTO, so
						// takePicture then captures directly.
						autoFocus = false;
						if (focusModes != null
								&& focusModes
										.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
							parameters
									.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
						}
					}
				}

				// Kept so cycleFlashMode has a starting mode to advance from.
				sceneMode = parameters.getSceneMode();
				flashMode = parameters.getFlashMode();

				List<String> whiteBalanceValues = parameters
						.getSupportedWhiteBalance();
				if (whiteBalanceValues != null) {

					// The white balance button is shown only when there is more than one mode to
					// cycle through.
					if (whiteBalanceValues.size() > 1) {
						whiteBalanceSupported = true;
					}
					for (String s : whiteBalanceValues) {
						if (s.equals(Camera.Parameters.WHITE_BALANCE_AUTO)) {
							parameters
									.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
							break;
						}
					}
				}	
				// Refreshes buttons that were set before the support flags were known.
				updateButtonVisibility();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On API level 14 and above, locks auto exposure and auto white balance where supported and
	 * applies them; below that level it does nothing. It reads the camera's current parameters, so
	 * earlier setParameters calls are kept.
	 */
	static void lockExposureAndWhiteBalance(Camera cam) {
		if (cam != null) {
			Camera.Parameters parameters = cam.getParameters();
			if (parameters != null) {
				if (android.os.Build.VERSION.SDK_INT >= 14) {
					if (parameters.isAutoExposureLockSupported()) {
						parameters.setAutoExposureLock(true);
					}
					if (parameters.isAutoWhiteBalanceLockSupported()) {
						parameters.setAutoWhiteBalanceLock(true);
					}
					cam.setParameters(parameters);
				}
			}
		}
	}
	
	/**
	 * Writes the frame as a quality-100 JPEG to the path for folderName and imageIndex; returns
	 * false for a null bitmap, unavailable or read-only external storage, or an open or write
	 * failure.
	 */
	private boolean saveBitmap(Bitmap bitmap, int imageIndex) {
		FileOutputStream out = null;

		if (bitmap != null) {
			if (FileStorage.isExternalStorageAvailable()
					&& FileStorage.isExternalStorageWritable()) {
				try {
					out = new FileOutputStream(
							FileStorage.getPhotafPicPath(folderName, imageIndex));
					BufferedOutputStream bos = new BufferedOutputStream(out);
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
								bos);

						bos.flush();
					} finally {
						// Closing the buffered stream also closes the file stream wrapped inside
						// it.
						bos.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return false;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Positive values get an explicit plus sign: 2 shows "+2", 0 shows "0", -1 shows "-1".
	 */
	private void updateExposureText(int exposure) {
		if (exposureButton != null) {
			if (exposure > 0) {
				exposureButton.setText("+" + Integer.toString(exposure));
			} else {
				exposureButton.setText(Integer.toString(exposure));
			}
		}
	}

	/**
	 * Seeds lastLocation only while it is still null, trying the network provider before GPS; it
	 * runs only after startLocationUpdates has assigned locationManager.
	 */
	private void fetchLastLocation() {
		if (lastLocation == null) {
			lastLocation = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (lastLocation == null) {
				lastLocation = locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (lastLocation != null) {
					Log.d(TAG, "Got First Location using GPS");
				} else {
					Log.d(TAG, "Didn't Get First Location");
				}
			} else {
				Log.d(TAG, "Got First Location using network");
			}
		}
	}

	/**
	 * Errors from removing updates are printed and ignored.
	 */
	private void stopLocationUpdates() {
		try {
			if (locationManager != null) {
				locationManager.removeUpdates(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With no camera it only clears the flag.
	 */
	private void stopPreview() {
		synchronized (cameraLock) {
			if (camera != null) {
				if (previewRunning) {
					previewRunning = false;					
					Log.d(TAG, "m_Camera.stopPreview()");
					camera.stopPreview();
				}
			} else {
				previewRunning = false;
			}
		}
	}

	/**
	 * Starts the preview only when a camera exists and the flag says it is stopped; otherwise it
	 * only clears the flag.
	 */
	private void startPreview() {
		synchronized (cameraLock) {
			if (camera != null && previewRunning == false) {
				Log.d(TAG, "m_Camera.startPreview()");
				camera.startPreview();
				previewRunning = true;
			} else {
				previewRunning = false;
			}
		}
	}

	/**
	 * INVISIBLE, not GONE, so hidden buttons keep their layout space.
	 */
	private void updateButtonVisibility() {
		if (whiteBalanceButton != null) {
			if (whiteBalanceSupported) {
				whiteBalanceButton.setVisibility(View.VISIBLE);
			} else {
				whiteBalanceButton
						.setVisibility(View.INVISIBLE);
			}
		}
		if (exposureButton != null) {
			if (exposureSupported) {
				exposureButton.setVisibility(View.VISIBLE);
			} else {
				exposureButton.setVisibility(View.INVISIBLE);
			}
		}
		if (flashButton != null) {
			if (flashSupported) {
				flashButton.setVisibility(View.VISIBLE);
			} else {
				flashButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Active only with geotagging; both providers are asked for every update (0 ms, 0 m), each in
	 * its own try so a failing provider does not block the other.
	 */
	public final void startLocationUpdates() {
		if (geoTagging) {
			locationManager = (LocationManager) getContext().getSystemService(
					Context.LOCATION_SERVICE);
			if (locationManager != null) {
				try {
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 0, 0.0f, this);
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 0, 0.0f, this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				fetchLastLocation();

			} else {
				Log.d(TAG, "m_LocationManager is NULL");
			}
		}
	}

	/**
	 * Values outside the range read in configureParameters are ignored; that range is 0..0 until
	 * the first surfaceChanged. It requires a camera and re-locks exposure while aeLockPending is
	 * still set.
	 */
	public final void setExposureCompensation(int compensation) {
		if ((compensation >= minExposureCompensation) && (compensation <= maxExposureCompensation)) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setExposureCompensation(compensation);
			try {
				camera.setParameters(parameters);
				if (aeLockPending) {
					lockExposureAndWhiteBalance(camera);
				}
				updateExposureText(compensation);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void setExposureButton(Button button) {
		exposureButton = button;
		updateButtonVisibility();
	}

	public final void setFlashButton(ImageButton button) {
		flashButton = button;
		updateButtonVisibility();
	}
	
	public final void setStitchingService(StitchingService service) {
		stitchingService = service;
	}

	public final void setStitchImageView(StitchImageView imageView) {
		stitchImageView = imageView;
	} 

	public final void setPreviewListener(PreviewListener listener) {
		previewListener = listener;
	}

	public final void setFolderName(String name) {
		folderName = name;
	}

	/**
	 * Stopping resets the arrow to angle 1 and points it right.
	 */
	public final void setPanoramaRunning(boolean panoramaRunning) {
		this.panoramaRunning = panoramaRunning;
		if (panoramaRunning == false) {
			activity.setArrowAngle(1.f);
			direction = ArrowDirection.DirectionGoRight;
		}
	}

	/**
	 * Runs on CaptureThread, one frame at a time, synchronized with cancelStitching and
	 * finishPanorama so the finishing flag cannot change halfway through a frame.
	 */
	public final synchronized void processPictureData(byte[] data,
			float startAngle, float currentAngle) {
		if (finishing) {
			return;
		}
		if (data == null) {
			ErrorLogger.logError("takePictureFromCamera data is null!");
		} else {
			Bitmap bm = null;

			boolean readyForNotify = false;

			Log.d(TAG, "m_CurrentBitmapIndex=" + bitmapIndex);
			// The first frame fixes both reference angles and counts a full fieldOfView of
			// coverage.
			if (bitmapIndex == 0) {
				// standing on the first picture
				firstAngleForCompass = startAngle;
				firstBearing = currentAngle;
				panoramaCoverage += fieldOfView;
				Log.d(TAG, "m_FirstAngleForCompass is "
						+ firstAngleForCompass);
			} else {
				// we are on the last picture we need for full wrap around (min) take this one, but stop
				if (bitmapIndex >= (int)(360.0f / fieldOfView)) {
					float a1 = firstBearing;
					// a2 is kept within -180..180 by subtracting 360 when it exceeds 180.
					float a2 = currentAngle + (1.f - minTargetRatio)*fieldOfView;
					if (a2 > 180) {
						a2 -= 360;
					}
					float distance = -1.0f;
					// Same-sign angles give a2-a1; opposite signs count only near ±180 or near 0,
					// and all other pairs leave -1. Example: a1 20, currentAngle -20, fov 60 gives
					// a2 28 and distance 8, so the panorama is ready.
					if (a1*a2 > 0) {
						distance = a2-a1;
					} else if (a1 >= 90 && a1 <= 180 && a2 <= -90 && a2 >= -180) {
						distance = Math.abs(a1+a2);
					} else if (a1 >= -90 && a1 <=0 && a2 >= 0 && a2 <=90) {
						distance = Math.abs(a1+a2);						
					}
					if (distance >= 0 && distance < 90) {
						// Ready to stitch only while running; readyForNotify is set either way so
						// a paused panorama can report readiness.
						if (panoramaRunning) {
							readyForStitching = true;
						}
						Log.d(TAG, "Normal ready for stitching - Dist " + distance + " a1 " + a1 + " a2 " + a2);
						readyForNotify = true;
					} else {
						Log.d(TAG, "Not ready for stitching - Dist :( " + distance + " a1 " + a1 + " a2 " + a2);
					}					
				}
			}
			// if beyond specified maximum, make sure to stop:
			if (bitmapIndex > 18
					|| bitmapIndex >= (int)(360.0f / (fieldOfView*maxTargetRatio))) {
				// do force
				readyForStitching = true;
				readyForNotify = true;
				Log.d(TAG, "Force ready for stitching");
			}

			// Later frames add the turn measured at their alignment, not the full field of view.
			if (bitmapIndex > 0) {
				panoramaCoverage += frameAngle;
			}
			bitmapIndex++;
			
			// Clearing these before decoding lets the sensor loop start the next capture while
			// this frame is still processed; on the final frame they stay set.
			if (readyForStitching == false) {
				captureInProgress = false;
				takingPicture = false;
			}

			{
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inDither = true;
				// A sample size of 0 is treated as 1, so the frame decodes at full resolution.
				opt.inSampleSize = 0;
				opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

				System.gc(); // bring up memory

				bm = BitmapFactory.decodeByteArray(data, 0, data.length, opt);

				if (portraitMode && bm != null) {

					Matrix matrix = new Matrix();

					if (htcHack) {
						matrix.postRotate(-90);
					} else {
						matrix.postRotate(90);
					}

					Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0,
							bm.getWidth(), bm.getHeight(), matrix, true);
					// The unrotated bitmap is recycled at once to limit peak memory.
					bm.recycle();
					bm = rotatedBitmap;
				}

				if (bm != null) {
					int maxPictureWidth = 640;
					int maxPictureHeight = 480;
					if (highQuality) {
						maxPictureWidth = 1024;
						maxPictureHeight = 768;
					}
					if (portraitMode) {
						maxPictureWidth = 480;
						maxPictureHeight = 640;
						if (highQuality) {
							maxPictureWidth = 768;
							maxPictureHeight = 1024;
						}
					}
					// Only the height is tested, and the width scales to the maximum with the
					// aspect kept: 1600x1200 in landscape at normal quality becomes 640x480;
					// maximum quality never scales.
					if ((bm.getHeight() > maxPictureHeight)
							&& !maxQuality) {
						Log.i(TAG, "Picture size to big, resizing to 640x480");
						Log.i(TAG, "H: " + bm.getHeight() + " W: "
								+ bm.getWidth());
						Log.i(TAG, "Desnsity: " + bm.getDensity());
						bm = Bitmap.createScaledBitmap(bm, maxPictureWidth,
								bm.getHeight() * maxPictureWidth
										/ bm.getWidth(), true);
					}
					activity.postStitchedImage(bm);

					// bitmapIndex was already incremented, so index - 1 is this frame's number.
					saveBitmap(bm, bitmapIndex - 1);

					if (backgroundStitching) {
						// The first frame queues BG_START before its own BG_ADD, so the background
						// job is opened before it receives file 0.
						if ((bitmapIndex - 1) == 0) {
							StitchConfiguration config = new StitchConfiguration();
							config.m_IsStitched = false;
							config.m_FolderName = folderName;
							config.m_CurrentBitmapIndex = bitmapIndex;
							config.m_PanoramaCoverage = panoramaCoverage;
							config.m_Angle = firstAngleForCompass;
							config.mState = StitchConfiguration.BackgroundState.BG_START;
							config.m_BackgroundJob = true;
							stitchingService.addToQueue(config, null);
						}

						StitchConfiguration config = new StitchConfiguration();
						config.m_IsStitched = false;
						config.m_FolderName = folderName;
						config.m_CurrentBitmapIndex = bitmapIndex;
						config.m_PanoramaCoverage = panoramaCoverage;
						config.m_Angle = firstAngleForCompass;
						config.mState = StitchConfiguration.BackgroundState.BG_ADD;
						config.m_BackgroundJob = true;
						config.mFileName = FileStorage.getPhotafPicPath(folderName,
								bitmapIndex - 1);
						stitchingService.addToQueue(config, null);
					}
					// ReadyNotifier is posted only when the panorama is paused.
					if (!panoramaRunning && readyForNotify) {
						handler.post(new ReadyNotifier(this));
					}

					// Next step: continue capturing, ask the user, or finish right here on this
					// thread.
					if (readyForStitching == false) {
						// go for next image!
						handler.post(new ContinueCaptureTask(this));
					} else {
						// if needed - post stitching...
						if (promptBeforeStitch) {
							// at this point in time we need to prompt user if
							// he wants to stitch or continue
							handler.post(new PromptStitchTask(this));
						} else {
							finishPanorama();
						}
					}

					// Divisor is width/120 in integer division, at least 8: 640 gives 5, raised to
					// 8, so 80x60; 1600 gives 13, so 123x92.
					final int divider = 8;
					float ratio = bm.getWidth() / 120;
					if (ratio <= 8) {
						ratio = divider;
					} else {
						ratio = Math.round(ratio);
					}
					
					int newWidth = bm.getWidth();
					newWidth = newWidth / (int)ratio;
					int newHeight = bm.getHeight();
					newHeight = newHeight / (int)ratio;
					thumbnail = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
				}
				// The thumbnail reaches the listener only while more frames are expected.
				if (!readyForStitching) {
					// end of data processing let's notify here
					if (previewListener != null) {
						previewListener.onThumbnail(thumbnail);
					}
				}
			}
		}
	}

	/**
	 * Called with the JPEG bytes once a capture completes; the preview is restarted because the
	 * camera stops it for the capture, and the frame is queued instead of decoded here.
	 */
	public final void takePictureAsync(byte[] data, Camera certainCamera,
			float startAngle, float currentAngle, float currentRawAngle) {
		Log.d(TAG, "takePictureFromCameraAsync");

		stitchImageView.lockTarget();		
		// capture, but don't wait for it...
		startPreview();
		captureThread.enqueue(data, certainCamera, startAngle, currentAngle, currentRawAngle);
		activity.setControlsEnabled(true);
	}

	/**
	 * Stops the capture thread, frees sound, vibrator and location updates, and cancels pending
	 * toasts.
	 */
	public final void release() {
		captureThread.shutdown();
		if (soundPool != null) {
			soundPool.release();
		}
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
		stopLocationUpdates();
		
		if (landscapeToast != null) {
			landscapeToast.cancel();
			landscapeToast = null;
		}
		if (portraitToast != null) {
			portraitToast.cancel();
			portraitToast = null;
		}		
	}

	/**
	 * A camera registers both sensors at game rate, attaches the surface for any camera after the
	 * first, and reads preview sizes; requestLayout then leads to onMeasure choosing previewSize.
	 * Null unregisters the sensors and stops the preview. Both cases re-arm the exposure lock.
	 */
	public final void setCamera(Camera newCamera) {
		try {
			aeLockPending = true;
	
			if (newCamera != null) {
				cameraReady = true;				
				calibrated = false;
				
				sensorManager.registerListener(this,
						sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_GAME);
				sensorManager.registerListener(this,
						sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
						SensorManager.SENSOR_DELAY_GAME);
				
				if (!firstCameraSetup) {
					Log.d(TAG, "Replacing old camera - setting surface holder");	
					newCamera.setPreviewDisplay(surfaceHolder);
				}
				firstCameraSetup = false;
					
				camera = newCamera;				
				Log.d(TAG, "m_Camera setup and is not null");
				supportedPreviewSizes = camera.getParameters()
						.getSupportedPreviewSizes();
				requestLayout();
			} else {
				Log.d(TAG, "setCamera called with Null");
				if (sensorManager != null) {
					sensorManager.unregisterListener(this);					
				}
				stopPreview();
				cameraReady = false;
				camera = null;			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void setWhiteBalanceButton(ImageButton button) {
		whiteBalanceButton = button;
		updateButtonVisibility();
	}

	/**
	 * captureStartAngle is snapshotted and controls are disabled before the checks, and a refused
	 * capture re-enables them. With autofocus, the capture is left to AutoFocusListener; otherwise
	 * the picture is taken with the shutter callback, no raw callback and a PictureListener.
	 */
	public final void takePicture() {
		if (stitchingService == null) {
			Log.d(TAG, "Cannot take picture, mStitchingService == null!");
			return;
		}
		activity.showFirstHint();

		takingPicture = true;
		captureStartAngle = targetAngle;
		stitchImageView.updateEndAngle();
		activity.setControlsEnabled(false);

		// Refused while there is no camera, no running preview, a capture still in flight, or a
		// finished panorama.
		if (camera == null || previewRunning == false || captureInProgress
				|| readyForStitching) {
			takingPicture = false;
			activity.setControlsEnabled(true);
			return;
		}

		captureInProgress = true;
		if (autoFocus) {
			camera.autoFocus(new AutoFocusListener(this));
		} else {
			previewRunning = false; 
			// will update preview running state when resuming from background job
			if (aeLockPending) {
			    lockExposureAndWhiteBalance(camera);
			    aeLockPending = false;
			}
			camera.takePicture(shutterCallback, null, new PictureListener(this));
		}
	}
	
	/**
	 * Blocks further frames and, with background stitching, queues a BG_CANCEL job.
	 */
	final synchronized void cancelStitching() {
		finishing = true;
		
		if (backgroundStitching) {
			StitchConfiguration config = new StitchConfiguration();
			config.mState = StitchConfiguration.BackgroundState.BG_CANCEL;
			config.m_BackgroundJob = true;
			stitchingService.addToQueue(config, null);
		}
	}

	/**
	 * May run on CaptureThread from processPictureData or on the UI thread; it queues BG_FINISH
	 * with any GPS fix, passes the same values as extras, and replaces this activity with the
	 * stitching one.
	 */
	final synchronized void finishPanorama() {
		// finishing up
		finishing = true;
		stopLocationUpdates();
		// start stitching activity and stop:
		System.gc();
		Intent intent = new Intent(activity, StitchPanoramaActivity.class);
		Bundle b = new Bundle();

		if (backgroundStitching) {
			StitchConfiguration config = new StitchConfiguration();
			config.m_IsStitched = false;
			config.m_FolderName = folderName;
			config.m_CurrentBitmapIndex = bitmapIndex;
			config.m_PanoramaCoverage = panoramaCoverage;
			config.m_Angle = firstAngleForCompass;
			config.mState = StitchConfiguration.BackgroundState.BG_FINISH;
			config.m_BackgroundJob = true;

			if (lastLocation != null) {
				config.m_HasGps = true;
				latitude = lastLocation.getLatitude();
				longitude = lastLocation.getLongitude();
				config.m_Latitude = latitude;
				config.m_Longitude = longitude;
			}

			stitchingService.addToQueue(config, null);
			// Set only when background stitching is on.
			b.putBoolean("resume", true);
		}

		b.putInt("m_CurrentBitmapIndex", bitmapIndex);
		b.putString("m_FolderName", folderName);
		b.putFloat("m_PanoramaCoverage", panoramaCoverage);
		b.putFloat("m_Angle", firstAngleForCompass);

		if (lastLocation != null) {
			latitude = lastLocation.getLatitude();
			longitude = lastLocation.getLongitude();
			b.putDouble("m_Latitude", latitude);
			b.putDouble("m_Longitude", longitude);
		}

		intent.putExtras(b);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Cycles through auto, off and on in the camera's listed order, wrapping at the end: [off, on,
	 * auto, torch] from on gives auto, and from auto gives off. A current mode not in the list
	 * moves to the first entry. Any failure, including an empty filtered list, returns the
	 * previous mode.
	 */
	public final String cycleFlashMode() {
		String newFlashMode = this.flashMode;
		try {
			if (camera != null) {
				Camera.Parameters p = camera.getParameters();
				List<String> supportedModes = p.getSupportedFlashModes();
				if (supportedModes != null) {
					List<String> tmpModes = new ArrayList<String>();

					for (String s : supportedModes) {
						if (s
								.equals(Camera.Parameters.FLASH_MODE_AUTO)
								|| s.equals(Camera.Parameters.FLASH_MODE_OFF)
								|| s
										.equals(Camera.Parameters.FLASH_MODE_ON)) {
							tmpModes.add(s);
						}
					}

					int curMode = 0;

					for (String s : tmpModes) {
						if (s.equals(this.flashMode)) {
							break;
						}
						curMode++;
					}

					curMode++;
					if (curMode > tmpModes.size() - 1) {
						curMode = 0;
					}
					newFlashMode = tmpModes.get(curMode);

				}
				p.setFlashMode(newFlashMode);
				camera.setParameters(p);
				this.flashMode = newFlashMode;
			}
		} catch (Exception e) {
			newFlashMode = this.flashMode;
			e.printStackTrace();
		}
		return newFlashMode;
	}

	public final boolean isPanoramaRunning() {
		return this.panoramaRunning;
	}

	/**
	 * Does nothing before the first frame has been taken.
	 */
	public final void stopPanorama() {
		if (bitmapIndex > 0) {
			if (promptBeforeStitch) {
				handler.post(new StopPromptTask(this));
			} else {
				finishPanorama();
			}
		}
	}

	public final int getBitmapIndex() {
		return bitmapIndex;
	}

	public final int getExposureCompensation() {
		return camera != null ? camera.getParameters().getExposureCompensation() : 0;
	}

	/**
	 * Cycles the supported white balance modes, except shade, twilight and warm fluorescent,
	 * wrapping at the end; a current mode that is not listed moves to the first entry. Only five
	 * modes have icons, so other modes keep the previous icon.
	 */
	public final void cycleWhiteBalance() {
		if (camera != null && whiteBalanceButton != null) {
			Camera.Parameters p = camera.getParameters();
			List<String> supportedModes = p.getSupportedWhiteBalance();
			if (supportedModes != null && supportedModes.size() > 0) {
				List<String> tmpModes = new ArrayList<String>();

				for (String s : supportedModes) {
					if (!s.equals(Camera.Parameters.WHITE_BALANCE_SHADE)
							&& !s.equals(Camera.Parameters.WHITE_BALANCE_TWILIGHT)
							&& !s.equals(Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT)) {
						tmpModes.add(s);
					}
				}
				if (tmpModes.size() <= 0) {
					return;
				}

				String currentMode = p.getWhiteBalance();
				int curMode = 0;

				for (String s : tmpModes) {
					if (s.equals(currentMode)) {
						break;
					}
					curMode++;
				}

				curMode++;
				String whiteBalance = tmpModes.get(curMode < tmpModes.size() ? curMode : 0);
				p.setWhiteBalance(whiteBalance);
				try {
					camera.setParameters(p);
					// update the button icon for the selected mode
					if (whiteBalance.equals(Camera.Parameters.WHITE_BALANCE_AUTO)) {
						whiteBalanceButton.setImageResource(R.drawable.wb_auto);
					} else if (whiteBalance.equals(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT)) {
						whiteBalanceButton.setImageResource(R.drawable.wb_cloudy_daylight);
					} else if (whiteBalance.equals(Camera.Parameters.WHITE_BALANCE_DAYLIGHT)) {
						whiteBalanceButton.setImageResource(R.drawable.wb_daylight);
					} else if (whiteBalance.equals(Camera.Parameters.WHITE_BALANCE_FLUORESCENT)) {
						whiteBalanceButton.setImageResource(R.drawable.wb_fluorescent);
					} else if (whiteBalance.equals(Camera.Parameters.WHITE_BALANCE_INCANDESCENT)) {
						whiteBalanceButton.setImageResource(R.drawable.wb_incandescent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Writes the folder's JSON configuration; the coordinates come from the latitude and longitude
	 * fields, which finishPanorama fills.
	 */
	public final void saveConfiguration() {
		StitchConfiguration config = new StitchConfiguration();
		config.m_IsStitched = false;
		config.m_FolderName = folderName;
		config.m_CurrentBitmapIndex = bitmapIndex;
		config.m_PanoramaCoverage = panoramaCoverage;
		config.m_Angle = firstAngleForCompass;
		if (lastLocation != null) {
			config.m_HasGps = true;
			config.m_Latitude = latitude;
			config.m_Longitude = longitude;
		}
		StitchingService.saveToJsonObject(FileStorage.getConfigPath(config.m_FolderName), config);
	}

	/**
	 * Centres the single child at the preview aspect ratio, swapped for portrait, and sizes the
	 * stitch overlay to the mean target ratio. Example: an 800x480 view with a 640x480 preview
	 * gives a child from 80 to 720 and an overlay 0.3*640 = 192 wide.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed && getChildCount() > 0) {
			final View view = getChildAt(0);

			int width = r - l;
			int height = b - t;

			int previewWidth = width;
			int previewHeight = height;

			if (previewSize != null) {
				previewWidth = previewSize.width;
				previewHeight = previewSize.height;
			}

			if (portraitMode) {
				int temp = previewWidth;
				previewWidth = previewHeight;
				previewHeight = temp;
			}

			int largerLeft = 0;
			int largerTop = 0;
			int largerWidth = width;
			int largerHeight = height;

			// center the preview, keeping its aspect ratio
			if (width * previewHeight > height * previewWidth) {
				int scaledChildWidth = previewWidth * height / previewHeight;
				view.layout((width - scaledChildWidth) / 2, 0,
						(width + scaledChildWidth) / 2, height);
				largerLeft = (width - scaledChildWidth) / 2;
				largerWidth = (scaledChildWidth + width) / 2 - largerLeft;
			} else {
				int scaledChildHeight = previewHeight * width / previewWidth;
				view.layout(0, (height - scaledChildHeight) / 2, width,
						(height + scaledChildHeight) / 2);
				largerTop = (height - scaledChildHeight) / 2;
				largerHeight = (height + scaledChildHeight) / 2 - largerTop;
			}

			float targetRatio = (minTargetRatio + maxTargetRatio) / 2f;

			activity.showStitchOverlay(largerLeft, largerTop,
				(int) (targetRatio * largerWidth), largerHeight);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
		// This is intentionally empty
	}

	/**
	 * Replaces the stored fix when there is none, when the new one is over two minutes newer, or,
	 * if it is not over two minutes older, when it is more accurate, newer and not less accurate,
	 * or newer and at most 200 m worse from the same provider.
	 */
	@Override
	public void onLocationChanged(Location location) {
		boolean replaceLocation = false;
		Log.d(TAG, "onLocationChanged");

		if (lastLocation == null) {
			replaceLocation = true;
		}
		// Determine location quality using a combination of timeliness and
		// accuracy
		if (lastLocation != null) {
			Location testLocation = lastLocation;
			if (testLocation != null) {
				long timeDelta = location.getTime() - testLocation.getTime();
				// two minutes
				boolean isSignificantlyNewer = timeDelta > 120000L;
				boolean isSignificantlyOlder = timeDelta < -120000L;
				boolean isNewer = timeDelta > 0;

				if (isSignificantlyNewer) {
					replaceLocation = true;
				} else if (!isSignificantlyOlder) {
					// Truncated to int, so a fix 0.5 m worse counts as equally accurate.
					int accuracyDelta = (int) (location.getAccuracy() - testLocation
							.getAccuracy());
					boolean isLessAccurate = accuracyDelta > 0;
					boolean isMoreAccurate = accuracyDelta < 0;
					boolean isSignificantlyLessAccurate = accuracyDelta > 200;
					String newProvider = location.getProvider();
					String oldProvider = testLocation.getProvider();
					boolean isFromSameProvider = (newProvider == null) ? oldProvider == null
							: newProvider.equals(oldProvider);
					if (isMoreAccurate) {
						replaceLocation = true;
					} else if (isNewer && !isLessAccurate) {
						replaceLocation = true;
					} else if (isNewer && !isSignificantlyLessAccurate
							&& isFromSameProvider) {
						replaceLocation = true;
					}
				}
			}
			if (!replaceLocation) {
				return;
			}
		}
		Log.d(TAG, "Found a better location");
		lastLocation = location;
	}	

	/**
	 * Takes all the space offered, then picks a preview size within 0.1 of 4:3 whose height is
	 * closest to the view height, with ties kept by the earlier entry. Example at height 480:
	 * [1280x720, 800x600, 640x480] skips 1280x720 and picks 640x480. With no 4:3 size the closest
	 * height wins.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = resolveSize(getSuggestedMinimumWidth(),
				widthMeasureSpec);
		final int height = resolveSize(getSuggestedMinimumHeight(),
				heightMeasureSpec);
		setMeasuredDimension(width, height);

		if (supportedPreviewSizes != null) {
			Camera.Size optimalSize = null;
			double aspectTolerance = 0.1;
			double targetRatio = 4. / 3.;
			double minDiff = Double.MAX_VALUE;

			// Try to find an size match aspect ratio and size
			for (Camera.Size size : supportedPreviewSizes) {
				double ratio = (double) size.width / size.height;
				if (Math.abs(ratio - targetRatio) > aspectTolerance) {
					continue;
				}
				if (Math.abs(size.height - height) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - height);
				}
			}

			// Cannot find the one match the aspect ratio, ignore the
			// requirement
			if (optimalSize == null) {
				minDiff = Double.MAX_VALUE;
				for (Camera.Size size : supportedPreviewSizes) {
					if (Math.abs(size.height - height) < minDiff) {
						optimalSize = size;
						minDiff = Math.abs(size.height - height);
					}
				}
			}
			previewSize = optimalSize;
		}
	}

	@Override
	public void onProviderDisabled(String arg0) {
		fetchLastLocation();
	}

	@Override
	public void onProviderEnabled(String arg0) {
		fetchLastLocation();
	}

	/**
	 * Called by the sensor framework for each reading; it updates the tilt and azimuth, the arrow,
	 * the alignment counter and the beep, and can start a capture.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// The values are copied first because the same event array is passed to transformCoords
		// alongside the copy, and later code reads event.values.
		sensorValues[0] = event.values[0];
		sensorValues[1] = event.values[1];
		sensorValues[2] = event.values[2];
		
		TexCoordRotation.transformCoords(orientationHelper.getOrientationMode(), sensorValues, event.values);
		
		// The first reading with accuracy 0 triggers showSavedToast; setCamera re-arms it.
		if (!calibrated) {
			if (event.accuracy == 0) { // == unreliable
				calibrated = true;
				activity.showSavedToast();
			}
		}

		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			gravityValues[0] = event.values[0];
			gravityValues[1] = event.values[1];
			gravityValues[2] = event.values[2];
			
			// store to local variables
			gravityY = event.values[1];
			// Percent of gravity: a z reading of 9.80665 gives pitch -100, and an x reading of
			// 1.47 gives roll 15.
			pitch = -100 * event.values[2] / 9.80665f;
			roll = 100 * event.values[0] / 9.80665f;			

			break;
			
		case Sensor.TYPE_MAGNETIC_FIELD:
			geomagneticValues[0] = event.values[0];
			geomagneticValues[1] = event.values[1];
			geomagneticValues[2] = event.values[2];

			hasMagneticField = true;
			break;
			
		default:
			// do nothing
			break;
		}

		// Orientation is recomputed only after a magnetic reading, using the latest gravity;
		// getOrientation returns radians, with azimuth in -pi..pi.
		if (hasMagneticField) {
			hasMagneticField = false;
			SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix,
					gravityValues, geomagneticValues);
			SensorManager.remapCoordinateSystem(rotationMatrix,
					SensorManager.AXIS_Y, SensorManager.AXIS_Z, remappedMatrix);
			SensorManager.getOrientation(remappedMatrix, orientationAngles);

			// convert radians to degrees:
			orientationAngles[0] = (float) Math.toDegrees(orientationAngles[0]);
			orientationAngles[1] = (float) Math.toDegrees(orientationAngles[1]);
			orientationAngles[2] = (float) Math.toDegrees(orientationAngles[2]);
		}

		// Half of standard gravity, 0.5 g, which is a 30 degree tilt.
		float deadAngle = 4.903325f;

		// The toast fires only on the reading where gravity X crosses the dead angle outward, and
		// canShowToast blocks repeats until it returns inside.
		if ((gravityValues[0] > deadAngle) && lastGravityX <= deadAngle
				|| (gravityValues[0] < -deadAngle) && lastGravityX >= -deadAngle) {

			if (canShowToast) {
				canShowToast = false;
				if (portraitMode) {
					if (portraitToast != null) {
						portraitToast.cancel();
					}
					portraitToast = Toast.makeText(activity
							.getApplicationContext(),
							activity.getApplicationContext().getString(
									R.string.msg_please_turn_to_landscape),
							Toast.LENGTH_SHORT);
					portraitToast.show();
				} else {
					if (landscapeToast != null) {
						landscapeToast.cancel();
					}
					landscapeToast = Toast.makeText(activity
							.getApplicationContext(),
							activity.getApplicationContext().getString(
									R.string.msg_please_turn_to_portrait),
							Toast.LENGTH_SHORT);
					landscapeToast.show();
				}
			}

		} else {
			canShowToast = true;
		}

		lastGravityX = gravityValues[0];

		final float myCurrentAngle = orientationAngles[0];
		
		// raw azimuth value with no corrections
		rawAzimuth = myCurrentAngle;

		// Maps the azimuth from -180..180 to 0..360: -30 becomes 330.
		float angle = myCurrentAngle;
		if (angle < 0) {
			angle += 360.0f;
		}
		if (angle > 360) {
			angle = angle - 360.0f;
		}

		aligned = false;

		if (bitmapIndex > 0) {
			direction = ArrowDirection.DirectionGoRight;
		} else {
			direction = ArrowDirection.DirectionNone;
		}
		// 15 percent of gravity is about 8.6 degrees of tilt in either axis.
		final float pitchThreshold = 15.0f;
		// pitch is -100 * acceleration_G
		// 0 means straight, -100 or 100 means all the way down/up
		if ((pitch < pitchThreshold) && (pitch > -pitchThreshold)
				&& roll < pitchThreshold && roll > -pitchThreshold) {
			// Before the first frame, any level pose counts as aligned and sets the target.
			if (bitmapIndex == 0 && !takingPicture) {
				// first image, simply align
				aligned = true;
				targetAngle = angle;
				targetRawAzimuth = rawAzimuth;
			} else {
				// on next images, check target

				float diff = angle - captureStartAngle;

				// handle wrap-around past 360 degrees
				if (angle >= 0 && angle < fieldOfView
						&& captureStartAngle <= 360
						&& captureStartAngle >= (360 - fieldOfView)) {
					diff = angle + 360 - captureStartAngle;
				}

				// The next frame should start 0.8*fov past the last one: 350 + 48 = 398, taken
				// modulo 360 gives 38; the arrow turns left once the azimuth is 0..180 degrees
				// beyond that.
				float nextDegreeStart = (captureStartAngle + (1.f - minTargetRatio) * fieldOfView) % 360.f;

				if ((((angle - nextDegreeStart) >= 0) && ((angle - nextDegreeStart) <= 180))
						|| ((angle - nextDegreeStart) <= -180)) {
					direction = ArrowDirection.DirectionGoLeft;
				}

				activity.setArrowAngle(diff / 180.0f);

				// diff becomes the remaining overlap: with fov 60, a 40 degree turn leaves 20,
				// inside 12..24, so the device is aligned and frameAngle becomes 40.
				if ((diff > 0) && (diff < fieldOfView)) {

					diff = fieldOfView - diff;

					float min = minTargetRatio * fieldOfView;
					float max = maxTargetRatio * fieldOfView;

					if (diff >= min && diff <= max) {
						aligned = true;
						frameAngle = fieldOfView - diff;
						direction = ArrowDirection.DirectionOnTarget;
						targetAngle = angle;
						targetRawAzimuth = rawAzimuth;
					} else {
						aligned = false;
					}
				} else {
					aligned = false;
				}
			}
		} else {
			// Pitch above the threshold points the arrow down, below it up; roll alone only blocks
			// alignment.
			if (pitch > pitchThreshold) {
				direction = ArrowDirection.DirectionGoDown;
			} else if (pitch < -pitchThreshold) {
				direction = ArrowDirection.DirectionGoUp;
			}
			aligned = false;
		}

		// A y gravity component below 0.5 g blocks alignment.
		if (gravityY < deadAngle) {
			aligned = false;
		}

		aligned = aligned && panoramaRunning;

		if (panoramaRunning == false && bitmapIndex > 0) {
			direction = ArrowDirection.DirectionGoRight;
		}

		if (aligned == true) {
			onTargetCount++;
			// The beep and vibration fire only when the counter climbs to exactly 1, so after a
			// drift to -5 it takes six aligned readings to signal again.
			if (onTargetCount == 1 && !takingPicture) {
				if (audioManager != null) {
					if (playBeep) {
						int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
						Log.d(TAG, "Playing Beep Sound");
						soundPool.play(beepSoundId, vol, vol, 1, 0, 1.0f);
					}
				}

				if (vibrate && vibrator != null) {
					vibrator.vibrate(50);
				}
				activity.showFirstHint();
			}
			if (onTargetCount > 2000) {
				onTargetCount = 2000;
			}
		} else {
			onTargetCount--;
			if (onTargetCount < -5) {
				onTargetCount = -5;
			}
		}
		// Positive count keeps the device aligned for readings that miss, while the count drains.
		if (onTargetCount > 0 && !takingPicture) {
			aligned = true;
		}
		if (stitchingService == null) {
			Log.d(TAG, "tryToTakePicture - Cannot take picture, mStitchingService == null!");
		} else {
			// Captures need a count above 20 for the first frame and above 10 for later ones.
			if (aligned) {
				if (panoramaRunning && !takingPicture) {
					if (bitmapIndex == 0) {
						if (onTargetCount > 20) {
							takePicture();
						}
					} else {
						if (onTargetCount > 10) {
							takePicture();
						}
					}
				}
			}
		}
		// The UI refresh is posted after every reading.
		handler.post(updateRunnable);
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
		fetchLastLocation();
	}

	/**
	 * Applies the preview size chosen in onMeasure, then configures and sets all parameters in one
	 * call and restarts the preview.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.d(TAG, "surfaceChanged:" + surfaceChangedCount);
		surfaceChangedCount++;
		Log.d(TAG, "surfaceChanged w h:" + w + " "+ h);

		if (camera != null) {
			Camera.Parameters cameraParameters = camera.getParameters();

			if (cameraParameters != null) {
				Camera.Size defaultSize = cameraParameters.getPreviewSize();
				if (defaultSize != null) {
					Log.d(TAG, "defaultPreviewSize: " + defaultSize.width + " "
							+ defaultSize.height);
				}
				if (previewSize != null) {
					// previewSize is an element of supportedPreviewSizes, so this edit also
					// changes that list entry.
					if (previewSize.width == 1024 && previewSize.height == 600) {
						Log.d(TAG, "Galaxy Tab detected - Applying preview hack");
						previewSize.width = 800;
						previewSize.height = 600;
					}
					cameraParameters.setPreviewSize(previewSize.width,
							previewSize.height);
				}

				requestLayout();

				if (camera != null) {
					// Parameters are configured before setParameters so every choice is applied
					// together; the preview is stopped first if already running.
					configureParameters(cameraParameters);
					
					try {
						camera.setParameters(cameraParameters);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (previewRunning == true) {
						stopPreview();
					}

					startPreview();
				}
			}
		}
	}

	/**
	 * The first camera's preview display is attached here; portrait mode rotates the display by 90
	 * degrees. A failed attach drops the camera and clears cameraReady.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated:" + surfaceCreatedCount);
		surfaceCreatedCount++;

		if (camera == null) {
			Log.d(TAG, "m_Camera is Null");
			return;
		}
						
		if (portraitMode) {
			camera.setDisplayOrientation(90);
		}

		try {
			if (surfaceView == null) {
				Log.d(TAG, "m_SurfaceView is Null");
			} else if (surfaceView.getHolder() == null) {
				Log.d(TAG, "m_SurfaceView.getHolder() is Null");
				if (surfaceHolder == null) {
					Log.d(TAG, "m_Holder is Null");
				}
			}

			camera.setPreviewDisplay(surfaceView.getHolder());
		} catch (IOException exception) {
			camera = null;
			cameraReady = false;
			exception.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops the preview before the surface disappears.
		stopPreview();
	}


	/**
	 * Decodes and saves the JPEGs off the UI thread, one at a time in the order taken.
	 */
	final class CaptureThread extends Thread {

		/**
		 * Unbounded, so add never blocks; each job holds the data plus the two angles as boxed
		 * Floats.
		 */
		private final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();

		final void enqueue(byte[] data, Camera certainCamera, float startAngle,
				float currentAngle, float currentRawAngle) {
			queue.add(new Object[] { data, startAngle, currentAngle });
		}

		/**
		 * Interrupting wakes a blocked take; a flag set during processing ends the loop at its
		 * next check, and queued frames are dropped.
		 */
		final void shutdown() {
			interrupt();
		}

		@Override
		public void run() {
			try {
				while (!isInterrupted()) {
					Object[] job = queue.take();
					// processPictureData is synchronized on the enclosing view, so this also waits
					// for cancelStitching or finishPanorama.
					processPictureData((byte[]) job[0], (Float) job[1], (Float) job[2]);
				}
			} catch (InterruptedException e) {
				Log.d(TAG, "CaptureThread stopped");
			}
		}
	}
}
