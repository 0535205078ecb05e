/*
 * Runs the panorama capture screen. onCreate wires the views into the preview, builds the arrow
 * bitmaps and then either shows the geotagging prompt or runs the compass check. onResume acquires
 * the wake lock, reads the folder name from the intent, opens the camera and hands it to the
 * preview; onPause releases both. Dialogs use the legacy showDialog ids, and small listener
 * classes keep a reference to this activity to reach package-private fields such as preview,
 * settings, gpsAvailable and savedFileName. The stitching service is started and bound in
 * onCreate, and unbound in onDestroy only when serviceBound is set.
 */
package com.jaltevo.scamera.ui.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarirex.photaf.stitching.ImageStitcher;
import com.quarirex.photaf.stitching.StitchingService;
import com.jaltevo.scamera.R;
import com.jaltevo.scamera.storage.ErrorLogger;
import com.jaltevo.scamera.storage.FileStorage;
import com.jaltevo.scamera.ui.settings.PhotafSettings;

/**
 * The camera activity which can preview and take pictures.
 */
public class NewPanoramaActivity extends Activity {

	// **************************************************************************************************************************
	// Constants
	// **************************************************************************************************************************

	/** Log Tag */
	private static final String TAG                = "Panorama_Camera";

	// Request code of the settings screen
	static public final int SHOW_SETTINGS = 10;

	// Dialog ids
	static public final int DIALOG_SPINNER_WAIT = 0;
	/**
	 * These ids are passed to showDialog and dispatched in onCreateDialog, so each must stay
	 * distinct; any id that no case handles falls through to the superclass.
	 */
	static public final int DIALOG_PROGRESS_WAIT = 1;
	static public final int DIALOG_CONFIRM_EXIT = 2;
	static public final int DIALOG_MAGNETIC_INFO = 3;
	/**
	 * Also shown by GeoTagAcceptListener when the GPS provider is switched off.
	 */
	static public final int DIALOG_GPS_INFO = 4;
	static public final int DIALOG_LOC_WARNING = 5;
	/**
	 * The only id with extra work in onPrepareDialog, which resets its seek bar from the preview's
	 * exposure range every time it is shown.
	 */
	static public final int DIALOG_EXPOSURE = 6;
	
	// **************************************************************************************************************************
	// Member variables
	// **************************************************************************************************************************	
	private Camera            myCamera               = null;
	/**
	 * Package-private so the listener classes in this package can reach the preview; it is
	 * assigned in onCreate, so those listeners rely on onCreate having run.
	 */
	CameraPreview             preview                = null;
	StitchImageView           stitchView             = null;
	private ArrowView         arrowView              = null;
	ImageButton               shutterButton          = null;
	private ImageButton       whiteBalanceButton     = null;
	private Button            stitchButton           = null;
	Button                    compassButton          = null;
	private BubbleLevel       bubbleLevelBottom      = null;
	private BubbleLevel       bubbleLevelSide        = null;
	private Button            exposureButton         = null;
	private Bitmap            stitchOnBitmap         = null;
	private Bitmap            arrowSideBitmap        = null;
	private Bitmap            arrowSideFlipBitmap    = null;
	private Bitmap            arrowUpBitmap          = null;
	private Bitmap            arrowDownBitmap        = null;
	private TextView          pageCountText          = null;
	private TextView          statusText             = null;
	TextView                  hintText               = null;
	TextView                  exposureValueText      = null;
	private AudioManager      audioManager           = null;
	
	/**
	 * Empty means no folder. onResume fills it from the intent extras when Action is 1, and the
	 * back and exit paths delete the named folder only when it is not empty.
	 */
	String                    savedFileName          = "";
	/**
	 * Stays null if the PowerManager is unavailable; otherwise it is acquired in onResume and
	 * released in onPause.
	 */
	PowerManager.WakeLock     wakeLock               = null;
	/**
	 * Read once in onCreate. When false, onResume mutes the system stream and onPause unmutes it,
	 * so the mute lasts only while the activity is in front.
	 */
	private boolean           shutterSoundEnabled    = true;
	PhotafSettings            settings               = null;
	
	/**
	 * Cleared by GeoTagAcceptListener when GPS is off, which stops that listener from calling
	 * checkCompass.
	 */
	boolean                   gpsAvailable      = true;
	StitchingService          stitchingService       = null;	
	ServiceConnection         serviceConnection      = new StitchingServiceConnection(this);
	/**
	 * Guards unbindService in onDestroy and is reset there, so the unbind runs only for a
	 * connection marked as bound and never twice.
	 */
	boolean                   serviceBound           = false;
	
	/**
	 * These messages are read only when the spinner and progress dialogs are first created, so
	 * later changes do not reach a dialog that showDialog has already cached.
	 */
	private String stitchingMessage = "";
	private String progressMessage = "";

	ProgressDialog progressDialog = null;
	ProgressDialog spinnerDialog = null;
	
	/**
	 * Null until the first showStitchOverlay call; postStitchedImage drops images while it is
	 * null.
	 */
	StitchProgressView stitchProgressView = null;
	/**
	 * Set by onActivityResult for SHOW_SETTINGS and consumed by onResume, which Android calls
	 * after onActivityResult, so the compass check reruns once.
	 */
	boolean returnedFromSettings = false;
	
	SeekBar exposureSeekBar = null;
	/**
	 * Created along with the activity, so it is bound to the looper of the thread that constructs
	 * the activity, and posted tasks such as hideHintTask run there.
	 */
	Handler handler = new Handler();
	/**
	 * A single instance, so removeCallbacks in the hint methods can cancel a pending hide before a
	 * new one is posted.
	 */
	Runnable hideHintTask = new HideHintRunnable(this);
	
	// **************************************************************************************************************************
	// Functions
	// **************************************************************************************************************************
	
	// Show the first orientation hint for 1 second.	
	public final void showFirstHint() {
		// Cancelling first stops an older pending hide from cutting this hint short. A long hint
		// shown at 0 ms would hide at 3000 ms, but calling this at 2500 ms moves the hide to 3500
		// ms.
		hintText.setText(R.string.first_hint);
		hintText.setVisibility(View.VISIBLE);
		handler.removeCallbacks(hideHintTask);
		handler.postDelayed(hideHintTask, 1000);
	}
	
	public final void showLongHint() {
		// Same pattern as showFirstHint with a 3-second delay; the hint shown last decides when
		// the text is hidden.
		hintText.setText(R.string.hint_moving);
		hintText.setVisibility(View.VISIBLE);
		handler.removeCallbacks(hideHintTask);
		handler.postDelayed(hideHintTask, 3000);
	}
	
	public final void showSavedToast() {
		Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.activity_done), Toast.LENGTH_LONG).show();		
	}
	
	public final void postStitchedImage(Bitmap image) {
		if (stitchProgressView != null) {
			// The image is handed to a StitchedImageRunnable posted on the handler rather than
			// applied here; before the overlay exists, images are dropped.
			handler.post(new StitchedImageRunnable(this, image));
		}
	}
	
	public final void setArrowAngle(float angle) {
		arrowView.setAngle(angle);
	}
	
	public final void showDoneButton() {
		stitchButton.setVisibility(View.VISIBLE);
	}
	
	public final void setDirection(ArrowDirection direction) {
		// Each direction picks one of the bitmaps built in onCreate plus an arrow animation. The
		// left, up and down images are rotations of the right-pointing one, the default case
		// behaves like DirectionGoRight, and DirectionNone clears the image.
		switch (direction) {
			case DirectionGoLeft:
				arrowView.setImageBitmap(arrowSideFlipBitmap);
				arrowView.animateLeft();
				break;
			case DirectionGoRight:
				arrowView.setImageBitmap(arrowSideBitmap);
				arrowView.animateRight();
				break;
			case DirectionGoUp:
				arrowView.setImageBitmap(arrowUpBitmap);
				arrowView.animateUp();
				break;
			case DirectionGoDown:
				arrowView.setImageBitmap(arrowDownBitmap);
				arrowView.animateDown();
				break;
			case DirectionOnTarget:
				arrowView.setImageBitmap(stitchOnBitmap);
				arrowView.stopAnimation();
				break;
			case DirectionNone:
				arrowView.setImageBitmap(null);
				arrowView.stopAnimation();
				break;
			default:
				arrowView.setImageBitmap(arrowSideBitmap);
				arrowView.animateRight();
				break;
		}
		// Forces a redraw after the bitmap change, including the two stop cases where no animation
		// runs.
		arrowView.invalidate();
	}
	
	public final void showStitchOverlay(int imageX, int imageY, int arrowX, int arrowY) {
		// The overlay is built only once, so positions passed in later calls are ignored. It is
		// inserted as child index 3 of the root layout, which fixes its place in the drawing order
		// among its siblings.
		if (stitchProgressView == null) {
			RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.RootView_2);
			stitchProgressView = new StitchProgressView(this, this);
			stitchProgressView.setPositions(imageX, imageY, arrowX, arrowY);
			rootLayout.addView(stitchProgressView, 3);
		}
	}
	
	/**
	 * Without a compass sensor, this takes the preview out of running mode and shows the compass
	 * button. With one, it asks through DIALOG_MAGNETIC_INFO, whose buttons decide what happens
	 * next.
	 */
	final void checkCompass() {
		// Check if compass available.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)) {
			preview.setPanoramaRunning(false);
			compassButton.setVisibility(View.VISIBLE);
		}
		else
			showDialog(DIALOG_MAGNETIC_INFO);
	}
	
	// Set the number of captured images in the panorama.
	public final void setPageNumber(int cameraSnapPage) {
		String pageNumberSTR = getString(R.string.page_number); 
		// The count shown is one-based, so 0 gives the label followed by 1; without the
		// parentheses, string concatenation would give the label followed by 01.
		pageCountText.setText(pageNumberSTR + (cameraSnapPage+1));		
	}

	// Enable or disable Camera controls (GUI Buttons).
	public final void setControlsEnabled(boolean enable) {
		// Each button is null-checked, so this can be called before onCreate has looked the
		// buttons up.
		if (shutterButton != null)
			shutterButton.setEnabled(enable);
		if (stitchButton != null)
			stitchButton.setEnabled(enable);
		if (compassButton != null)
			compassButton.setEnabled(enable);
		if (exposureButton != null)
			exposureButton.setEnabled(enable);
		if (whiteBalanceButton != null)
			whiteBalanceButton.setEnabled(enable);
	}
	
	// **************************************************************************************************************************
	// LifeCycle Functions
	// **************************************************************************************************************************
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only logs the new rotation index (0 to 3); nothing is laid out again here.
		Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		int rotationIndex = d.getRotation();
		Log.d(TAG, "rotationIndex=" + rotationIndex);
	}
	
	// Overrides dialog creation event.
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// Legacy showDialog calls this once per id and caches the result, so the listeners made
		// here live as long as the dialog, and later showings only pass through onPrepareDialog.
		// The AlertDialog cases call show() on the builder, so the dialog is already visible when
		// it is returned.
		switch(id) {
		case DIALOG_MAGNETIC_INFO:
			AlertDialog.Builder magneticDialog = new AlertDialog.Builder(this);
			// A non-cancelable alert forces a button press, so one of its two listeners always
			// runs.
			magneticDialog.setCancelable(false);
			magneticDialog.setTitle(getString(R.string.need_compass));
			magneticDialog.setMessage(getString(R.string.need_magnetic));		
			magneticDialog.setPositiveButton(getString(R.string.yes), new CompassPositiveListener(this));
			// Declining points the arrow right, stops the preview's panorama mode and shows the
			// compass button.
			magneticDialog.setNegativeButton(getString(R.string.no), new CompassDeniedListener(this));
			dialog = magneticDialog.show();
			break;
			
		case DIALOG_GPS_INFO:
			AlertDialog.Builder gpsDialog = new AlertDialog.Builder(this);
			gpsDialog.setCancelable(false);
			gpsDialog.setTitle(getString(R.string.need_gps));
			gpsDialog.setMessage(getString(R.string.need_location_service));		
			gpsDialog.setPositiveButton(getString(R.string.yes), new GpsDialogPositiveListener(this));
			// Declining GPS still goes on to the compass check through GeoTagDeclineListener
			// unless manual mode is on.
			gpsDialog.setNegativeButton(getString(R.string.no), new GeoTagDeclineListener(this));
			dialog = gpsDialog.show();
			break;

		case DIALOG_LOC_WARNING:
			AlertDialog.Builder warningDialog = new AlertDialog.Builder(this);
			warningDialog.setCancelable(false);
			warningDialog.setTitle(getString(R.string.warning_message));
			warningDialog.setMessage(getString(R.string.cancel_before_return));		
			warningDialog.setPositiveButton(getString(R.string.yes), new WarningConfirmListener(this));
			// The negative button reuses GeoTagDeclineListener, so answering no here also leads to
			// the compass check outside manual mode.
			warningDialog.setNegativeButton(getString(R.string.no), new GeoTagDeclineListener(this));
			dialog = warningDialog.show();
			break;
			
		case DIALOG_EXPOSURE:
			AlertDialog.Builder exposureDialog = new AlertDialog.Builder(this);
			// Unlike the other alert dialogs, this one stays cancelable; its view is inflated from
			// the zoom dialog layout with no parent.
			exposureDialog.setTitle(getString(R.string.lebel_zoom));
			
			LayoutInflater exposureInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			LinearLayout exposureLayout = (LinearLayout)exposureInflater.inflate(R.layout.zoom_dialog_layout, null);

			exposureDialog.setView(exposureLayout);
			// exposureSeekBar is assigned only here; onPrepareDialog relies on this having run, which
			// showDialog ensures by creating before preparing.
			exposureSeekBar = (SeekBar)exposureLayout.findViewById(R.id.zoom_seekbar);
			exposureSeekBar.setOnSeekBarChangeListener(new ZoomSeekListener(this));
			exposureValueText = (TextView)exposureLayout.findViewById(R.id.zoom_value);
			exposureDialog.setPositiveButton(getString(R.string.ok), new ZoomConfirmListener(this));
			exposureDialog.setNegativeButton(getString(R.string.cancel), new ZoomCancelListener(this));
			dialog = exposureDialog.show();
			break;

		case DIALOG_SPINNER_WAIT:
			// The spinner and progress dialogs are kept in fields and cannot be dismissed with the
			// back key.
			spinnerDialog = new ProgressDialog(this);
			spinnerDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        spinnerDialog.setMessage(stitchingMessage);
	        spinnerDialog.setCancelable(false);
	        spinnerDialog.show();
	        dialog = spinnerDialog;
			break;
			
		case DIALOG_PROGRESS_WAIT:
			progressDialog = new ProgressDialog(this);
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        progressDialog.setMessage(progressMessage);
	        progressDialog.setCancelable(false);
	        progressDialog.show();
			dialog = progressDialog;
	        break;
	        
		case DIALOG_CONFIRM_EXIT:
			AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
			confirmDialog.setCancelable(false);
			confirmDialog.setTitle(getString(R.string.dialog_title));
			confirmDialog.setMessage(getString(R.string.dialog_message));		
			// Yes finishes the panorama through the preview; No deletes the saved folder, cancels
			// stitching and closes the activity.
			confirmDialog.setPositiveButton(getString(R.string.yes), new ContinueCaptureListener(this));
			confirmDialog.setNegativeButton(getString(R.string.no), new ExitConfirmListener(this));			
			dialog = confirmDialog.show();
			break;
			
		default:
			// Unhandled ids reach the default in Activity, which returns null.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case DIALOG_EXPOSURE:
			// The seek bar starts at 0, so the exposure range is shifted by its minimum. With a
			// minimum of -2, a maximum of 2 and a current value of 1, the bar gets max 4 and
			// progress 3.
			exposureSeekBar.setMax(preview.maxExposureCompensation - preview.minExposureCompensation);
			int current = preview.getExposureCompensation();
			exposureSeekBar.setProgress(current - preview.minExposureCompensation);		
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		super.onActivityResult(requestCode, resultCode, data);
	
		// Only a flag is set here; onResume runs after this and does the compass check once the
		// camera has been handed to the preview.
		if (requestCode == SHOW_SETTINGS)
			returnedFromSettings = true;
	}
	
	// Used in lifecycle, when canceling the panorama.
	@Override
	public void onBackPressed() {
		// Once any image is captured (bitmap index above 0), leaving needs confirmation. Otherwise
		// a named folder is deleted and stitching cancelled before the default back handling
		// finishes the activity; with no folder name, stitching is not cancelled here.
		if (preview.getBitmapIndex() > 0) 
			showDialog(DIALOG_CONFIRM_EXIT);
		else {
			if (!savedFileName.equals("")) {
				FileStorage.deleteFolder(savedFileName);
				preview.cancelStitching();
			}
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		// Start the stitching service.
		Intent intent = new Intent(this, StitchingService.class);
		// A started service keeps running after the binding made at the end of onCreate is undone
		// in onDestroy, until it is stopped.
		startService(intent);
		
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, while the lock is held.
        if (pm != null)
        	wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);

		super.onCreate(savedInstanceState);
		
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				
		// Read preferences
		settings = new PhotafSettings(this);
		// Read only here, so a changed shutter-sound setting takes effect in a new activity
		// instance, not after returning from settings.
		shutterSoundEnabled = settings.getShutterSound();
		
        // Set up the window layout
        setContentView(R.layout.panocamera_layout);
        // Set the volume control to completely mute/unmute the current stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        hintText = (TextView)findViewById(R.id.hint_text);
        // Stays hidden until showFirstHint or showLongHint makes it visible.
        hintText.setVisibility(View.INVISIBLE);
   
		preview = (CameraPreview)findViewById(R.id.camera_preview);
		stitchView = (StitchImageView)findViewById(R.id.image_view);
		preview.setStitchImageView(stitchView);

		arrowView = (ArrowView)findViewById(R.id.arrow_view);
		
		shutterButton = (ImageButton)findViewById(R.id.shutter_button);
		preview.setFlashButton(shutterButton);
		
		compassButton = (Button)findViewById(R.id.panoram_button);
		// Hide the compass button when the compass drives the panorama.
		if (!settings.getManualMode()) {
			// The compass button is hidden only outside manual mode on devices with a compass;
			// checkCompass or a declined compass dialog can show it again.
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)) {
				compassButton.setVisibility(View.INVISIBLE);
			}
		}
		
		stitchButton = (Button)findViewById(R.id.stitch_button);
		bubbleLevelBottom = (BubbleLevel)findViewById(R.id.bubble_level_bottom);
		bubbleLevelSide = (BubbleLevel)findViewById(R.id.bubble_level_side);
		pageCountText = (TextView)findViewById(R.id.page_count_text);
		statusText = (TextView)findViewById(R.id.status_text);
		exposureButton = (Button)findViewById(R.id.zoom_button);
		preview.setExposureButton(exposureButton);
		exposureButton.setOnClickListener(new ZoomButtonListener(this));
		((ImageButton)findViewById(R.id.flash_button)).setVisibility(View.INVISIBLE);
		
		whiteBalanceButton = (ImageButton)findViewById(R.id.stop_button);
		preview.setWhiteBalanceButton(whiteBalanceButton);
		// The button with id stop_button serves as the white balance button; each click cycles the
		// preview's white balance.
		whiteBalanceButton.setOnClickListener(new ShutterClickListener(this));
		statusText.setVisibility(View.INVISIBLE);
		
		stitchOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stitch_on);
		arrowSideBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_side);
		// Only the right-pointing arrow comes from resources. The other arrows are rotations of it
		// by 180, -90 and 90 degrees, made once here for setDirection.
		arrowSideFlipBitmap = ImageStitcher.rotateBitmap(arrowSideBitmap, 180);
		arrowUpBitmap = ImageStitcher.rotateBitmap(arrowSideBitmap, -90);
		arrowDownBitmap = ImageStitcher.rotateBitmap(arrowSideBitmap, 90);
		// The screen starts with the on-target image and no arrow animation.
		setDirection(ArrowDirection.DirectionOnTarget);

		// With geotagging on, the location prompt comes first and its buttons lead on to the
		// compass check. Otherwise the check runs at once unless manual mode is set; in manual
		// mode without geotagging, no check runs.
		if (settings.getGeoTagging()) {
			AlertDialog.Builder locationDialog = new AlertDialog.Builder(this);
			locationDialog.setCancelable(false);
			locationDialog.setIcon(android.R.drawable.ic_dialog_alert);
			locationDialog.setTitle(getString(R.string.geotagging));
			locationDialog.setMessage(getString(R.string.need_location));		
			locationDialog.setPositiveButton(getString(R.string.ok), new GeoTagAcceptListener(this));
			locationDialog.setNegativeButton(getString(R.string.cancel), new GeoTagDeclineListener(this));
			// Built and shown directly rather than through showDialog, so it is not cached like
			// the numbered dialogs.
			locationDialog.show();
		}
		else if (!settings.getManualMode())
			checkCompass();
		
		preview.setPreviewListener(new PreviewStartListener(this));
		compassButton.setOnClickListener(new CompassButtonListener(this));	
		stitchButton.setOnClickListener(new StitchButtonListener(this));
		
		shutterButton.setImageResource(R.drawable.ic_menu_camera_pressed);
		shutterButton.setOnClickListener(new CaptureClickListener(this));

		// Passing 0 makes the page label start at 1.
		setPageNumber(0);
		
		// Hide the stitch button.
		stitchButton.setVisibility(View.INVISIBLE);
		
		// Allow to bind the StitchingService in order to directly access its API 
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE + Context.BIND_IMPORTANT);
	}	
	
	// Activity has paused, stop the camera.
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "NewPanoramaActivity: OnPause");

		// Pause undoes resume: the wake lock is released, the system stream is unmuted when
		// shutter sound is off, and the camera is released.
		if (wakeLock != null)
			wakeLock.release();
		 
		if (!shutterSoundEnabled)
			if (audioManager != null)
				audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);		

		if (myCamera != null) {
			// The preview drops its camera reference before the release, so it stops using a
			// camera that is about to be freed.
			if (preview != null)
				preview.setCamera(null);
			myCamera.release();
			// Nulling the field lets onResume open the camera again and keeps a second pause from
			// releasing it twice.
			myCamera = null;
			Log.d(TAG, "NewPanoramaActivity: Camera Released");
		}
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	}	

	// Activity has destoyed, stop the panorama.
	@Override
	protected void onDestroy() {
		// Each step is guarded, so onDestroy tolerates fields that were never set and a service
		// that was never bound.
		if (preview != null)
			preview.release();
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}		
		if (bubbleLevelBottom != null)
			bubbleLevelBottom.stop();
		if (bubbleLevelSide != null)
			bubbleLevelSide.stop();
		super.onDestroy();
	}
	
	// Camera and center keys take a picture.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The camera and D-pad center keys are always consumed, but a picture is taken only when
		// the preview is not in panorama-running mode.
		if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			if (preview != null) {
				if (!preview.isPanoramaRunning())
					preview.takePicture();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		// Acquired again on every resume, because onPause releases it.
		if (wakeLock != null)
			wakeLock.acquire();
		 
		// If muted, change the mute state.
		if (!shutterSoundEnabled)
			if (audioManager != null)
				audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);		
		
		Log.d(TAG, "NewPanoramaActivity: onResume");
		super.onResume();
		
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			//get integer value
			int action = extras.getInt("Action", -1);
			// Only Action 1 carries a folder name; a missing Action reads as -1 and is ignored,
			// leaving savedFileName as it was.
			if (action == 1)
		    {
				savedFileName = extras.getString("FileName");
				preview.setFolderName(savedFileName);
		    }
		}
    
		try {
			myCamera = Camera.open();
		} catch (RuntimeException e) {
			// Another app holds the camera: myCamera stays null and is logged below.
			e.printStackTrace();
		}
		Log.d(TAG, "NewPanoramaActivity: Camera Opened");
		// Camera not available? Log it.
		if (myCamera == null) {
			// A failed open is logged, and the preview is still given the null camera below.
			ErrorLogger.logError("Camera Open fail!!!");
		}
		
		preview.setCamera(myCamera);		
		// The flag is cleared before the check, so the compass check runs once per return from
		// settings.
		if (returnedFromSettings) {
			returnedFromSettings = false;
			if (!settings.getManualMode())
				checkCompass();
		}
	}

}
