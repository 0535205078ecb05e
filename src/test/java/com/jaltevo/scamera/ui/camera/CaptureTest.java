/*
 * Drives the capture screen under Robolectric with a shadowed camera and compass. The screen is
 * opened from the menu, and frames are taken either by turning the device to a heading or by
 * pressing the shutter in manual mode, which is set through shared preferences. The helpers wait
 * for the capture thread to go idle and run what it posted. The tests then check frame files,
 * buttons, dialogs, camera parameters and the intent that opens the stitching screen.
 */
package com.jaltevo.scamera.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jaltevo.scamera.R;
import com.jaltevo.scamera.host.Device;
import com.jaltevo.scamera.host.ShadowDeviceCamera;
import com.jaltevo.scamera.storage.FileStorage;
import com.jaltevo.scamera.ui.menu.MainMenuActivity;
import com.jaltevo.scamera.ui.stitching.StitchPanoramaActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

	@Before
	public void setUp() {
		Device.prepare();
	}

	/** New panorama from the menu, with the camera's preview surface up. */
	static NewPanoramaActivity openCamera() throws Exception {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.menu_new_panorama).performClick();
		NewPanoramaActivity camera = (NewPanoramaActivity) Device.follow(menu);
		// The preview surface must be up before any frame can be taken.
		Device.showSurfaces(camera.preview);
		return camera;
	}

	/**
	 * Holds the device at the heading, a reading every 20 ms, until the preview has processed the
	 * given number of frames or has finished.
	 */
	static void holdUntil(CameraPreview preview, float heading, int frames) throws Exception {
		// Twenty seconds of real time is the limit; the loop fails instead of spinning forever
		// when no frame comes at this heading.
		long end = System.currentTimeMillis() + 20000;
		while (preview.getBitmapIndex() < frames && !preview.finishing) {
			assertTrue("no frame at heading " + heading, System.currentTimeMillis() < end);
			Device.face(heading);
			// Each pass sets the heading and advances the main looper by 20 ms, so sensor handling
			// runs as it would on a device.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		settle(preview);
	}

	/** Waits until the capture thread has done with its frames, then runs what it posted. */
	static void settle(CameraPreview preview) throws Exception {
		// The capture thread waits once it has no frame to work on; only then are its posted
		// results run on the main looper.
		Device.waitFor(() -> preview.captureThread.getState() == Thread.State.WAITING);
		Device.idle();
	}

	/** Presses the shutter and waits for the frame to be processed. */
	static void shoot(NewPanoramaActivity camera) throws Exception {
		// Counting from the current index lets shoot work after any number of earlier frames.
		int frames = camera.preview.getBitmapIndex();
		camera.shutterButton.performClick();
		Device.waitFor(() -> camera.preview.getBitmapIndex() > frames);
		settle(camera.preview);
	}

	static Intent stitchScreenIntent(NewPanoramaActivity camera) {
		// Takes the next started activity, so it must follow the action that launched stitching.
		Intent intent = shadowOf(camera).getNextStartedActivity();
		assertEquals(StitchPanoramaActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void compassDrivenCaptureTurnsAFullCircleAndOpensStitching() throws Exception {
		NewPanoramaActivity camera = openCamera();
		String folder = camera.savedFileName;
		// Accepts the dialog shown on opening before the turning starts.
		Device.answerDialog(DialogInterface.BUTTON_POSITIVE);
		CameraPreview preview = camera.preview;
		int frame = 0;
		while (!camera.isFinishing()) {
			// Fails a capture that never closes the circle, instead of looping.
			assertTrue(frame < 15);
			// Frame n is awaited at 10 + 40n degrees: 10, 50, 90 and so on.
			holdUntil(preview, 10 + 40 * frame, frame + 1);
			if (frame == 0)
				assertEquals("Picture 2", ((TextView) camera.findViewById(R.id.page_count_text)).getText().toString());
			frame++;
		}
		// The ninth frame, at 330 degrees, closes the circle begun at 10.
		assertEquals(9, frame);
		for (int i = 0; i < 9; i++)
			assertTrue(new File(FileStorage.getPhotafPicPath(folder, i)).exists());
		Intent intent = stitchScreenIntent(camera);
		// The stitching screen gets the frame count, the folder and the resume flag.
		assertEquals(9, intent.getIntExtra("m_CurrentBitmapIndex", 0));
		assertEquals(folder, intent.getStringExtra("m_FolderName"));
		assertTrue(intent.getBooleanExtra("resume", false));
		// The frames went to the background stitcher as they came.
		Device.waitFor(() -> new File(FileStorage.getHdPicPath(folder)).length() > 0);
	}

	@Test
	public void manualCaptureOffersDoneOnceTheCircleIsCovered() throws Exception {
		// Manual mode shows the compass button and takes frames only when the shutter is pressed.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("manualMode", true).commit();
		NewPanoramaActivity camera = openCamera();
		assertEquals(View.VISIBLE, camera.compassButton.getVisibility());
		for (int i = 0; i < 6; i++)
			shoot(camera);
		// Six frames are not enough for the stitch button; the seventh makes it visible.
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.stitch_button).getVisibility());
		shoot(camera);
		assertEquals(View.VISIBLE, camera.findViewById(R.id.stitch_button).getVisibility());
		assertFalse(camera.isFinishing());
		// Stitching at once finishes the camera screen and passes a frame count of 7.
		camera.findViewById(R.id.stitch_button).performClick();
		assertTrue(camera.isFinishing());
		assertEquals(7, stitchScreenIntent(camera).getIntExtra("m_CurrentBitmapIndex", 0));
	}

	@Test
	public void promptBeforeStitchAsksBeforeStitching() throws Exception {
		// With promptBeforeStitch set, the stitch button asks first, and the screen stays until
		// the dialog is accepted.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("manualMode", true).putBoolean("promptBeforeStitch", true).commit();
		NewPanoramaActivity camera = openCamera();
		for (int i = 0; i < 7; i++)
			shoot(camera);
		camera.findViewById(R.id.stitch_button).performClick();
		Device.idle();
		assertFalse(camera.isFinishing());
		assertEquals(camera.getString(R.string.dialog_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		Device.answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(camera.isFinishing());
		assertEquals(7, stitchScreenIntent(camera).getIntExtra("m_CurrentBitmapIndex", 0));
	}

	@Test
	public void captureStopsByItselfAtTheMostFrames() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("manualMode", true).commit();
		NewPanoramaActivity camera = openCamera();
		// The frame taken when 360 / (60 * 0.4) = 15 are in is the last.
		for (int i = 0; i < 15; i++)
			shoot(camera);
		assertFalse(camera.isFinishing());
		// This shot is taken and the screen then finishes by itself, reporting all 16 frames.
		shoot(camera);
		assertTrue(camera.isFinishing());
		assertEquals(16, stitchScreenIntent(camera).getIntExtra("m_CurrentBitmapIndex", 0));
	}

	@Test
	public void targetWindowWrapsAroundNorth() throws Exception {
		NewPanoramaActivity camera = openCamera();
		Device.answerDialog(DialogInterface.BUTTON_POSITIVE);
		CameraPreview preview = camera.preview;
		// The first frame is taken at 350 degrees, just short of north.
		holdUntil(preview, 350, 1);
		// The next frame wants a turn of 36 to 48 degrees, past north: 26 to 38.
		Device.face(15);
		// 15 degrees is short of the 26 to 38 window, 30 is inside it and 45 is past it, and the
		// arrow shows each case.
		assertEquals(ArrowDirection.DirectionGoRight, preview.direction);
		Device.face(30);
		assertEquals(ArrowDirection.DirectionOnTarget, preview.direction);
		Device.face(45);
		assertEquals(ArrowDirection.DirectionGoLeft, preview.direction);
	}

	@Test
	public void leavingWithFramesDeletesTheFolderAndCancelsStitching() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("manualMode", true).commit();
		NewPanoramaActivity camera = openCamera();
		String folder = camera.savedFileName;
		shoot(camera);
		// Leaving after a frame asks first. The negative answer leaves, deletes the folder and
		// cancels the background stitch.
		camera.onBackPressed();
		assertFalse(camera.isFinishing());
		Device.answerDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(camera.isFinishing());
		assertFalse(FileStorage.folderExists(folder));
		// Waiting for the service to go idle makes sure the cancel has run before checking that no
		// HD file was written.
		Device.waitFor(() -> Device.stitchingService.isIdle());
		assertFalse(new File(FileStorage.getHdPicPath(folder)).exists());
	}

	@Test
	public void cameraHeldByAnotherAppLeavesTheScreenUpWithoutACamera() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("manualMode", true).commit();
		// Holding the camera first makes the screen's own open fail; the screen must stay up with
		// cameraReady false.
		Camera held = Camera.open();
		NewPanoramaActivity camera = openCamera();
		assertFalse(camera.isFinishing());
		assertFalse(camera.preview.cameraReady);
		// Released so later tests can open the camera.
		held.release();
	}

	@Test
	public void undecodablePortraitFrameIsNotSaved() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("manualMode", true).putBoolean("portraitMode", true).commit();
		NewPanoramaActivity camera = openCamera();
		// Three bytes are no image; in portrait mode the undecodable frame must leave no file at
		// index 0.
		camera.preview.processPictureData(new byte[] { 1, 2, 3 }, 0, 0);
		assertFalse(new File(FileStorage.getPhotafPicPath(camera.savedFileName, 0)).exists());
	}

	@Test
	public void exposureDialogAndWhiteBalanceButtonSetTheCamera() throws Exception {
		NewPanoramaActivity camera = openCamera();
		// Declines the opening dialog, then opens the exposure dialog through the zoom button.
		Device.answerDialog(DialogInterface.BUTTON_NEGATIVE);
		camera.findViewById(R.id.zoom_button).performClick();
		// The camera offers -6..6; the bar starts at the current 0.
		assertEquals(12, camera.exposureSeekBar.getMax());
		assertEquals(6, camera.exposureSeekBar.getProgress());
		// Position 8 on a bar starting at -6 means +2. It shows in the label and is set on the
		// camera after OK.
		camera.exposureSeekBar.setProgress(8);
		assertEquals("2", camera.exposureValueText.getText().toString());
		Device.answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, ShadowDeviceCamera.inUse.getParameters().getExposureCompensation());
		assertEquals("+2", ((TextView) camera.findViewById(R.id.zoom_button)).getText().toString());

		ImageButton whiteBalance = (ImageButton) camera.findViewById(R.id.stop_button);
		assertEquals(View.VISIBLE, whiteBalance.getVisibility());
		// Each press moves the white balance on, incandescent first and then fluorescent, and the
		// icon follows.
		whiteBalance.performClick();
		assertEquals("incandescent", ShadowDeviceCamera.inUse.getParameters().getWhiteBalance());
		assertEquals(R.drawable.wb_incandescent, shadowOf(whiteBalance.getDrawable()).getCreatedFromResId());
		whiteBalance.performClick();
		assertEquals(R.drawable.wb_fluorescent, shadowOf(whiteBalance.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void geotaggingOffersTheLocationSettingsWhenGpsIsOffAndTagsThePanorama() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("manualMode", true).putBoolean("geoTagging", true).commit();
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, opening the screen leads to a need-GPS dialog, then a warning, then the
		// location settings screen.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		NewPanoramaActivity camera = openCamera();
		Device.answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(camera.getString(R.string.need_gps), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		Device.answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(camera.getString(R.string.warning_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		Device.answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(camera).getNextStartedActivity().getAction());

		// A network fix is fed to the location manager; the stitch intent must carry its
		// coordinates.
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(50.06);
		here.setLongitude(19.94);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(here);
		Device.idle();
		for (int i = 0; i < 7; i++)
			shoot(camera);
		camera.findViewById(R.id.stitch_button).performClick();
		Intent intent = stitchScreenIntent(camera);
		assertEquals(50.06, intent.getDoubleExtra("m_Latitude", 0), 0.0001);
		assertEquals(19.94, intent.getDoubleExtra("m_Longitude", 0), 0.0001);
	}
}
