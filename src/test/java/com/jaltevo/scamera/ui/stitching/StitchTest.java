/*
 * Covers stitching from a finished capture to the viewer. Normal jobs start StitchPanoramaActivity
 * with the capture's extras. Background sessions are queued straight into StitchingService as
 * StitchConfiguration steps: one start, one add per frame, then a finish or a cancel. Another test
 * checks that replacing the worker thread after stopQueue leaves the service running. When
 * stitching ends, the screen shows a naming dialog; rename answers it, and the screen then opens
 * the viewer on the renamed panorama.
 */
package com.jaltevo.scamera.ui.stitching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.widget.EditText;

import com.jaltevo.scamera.R;
import com.jaltevo.scamera.host.Device;
import com.jaltevo.scamera.storage.FileStorage;
import com.jaltevo.scamera.ui.viewer.ViewPanoramaActivity;
import com.quarirex.photaf.stitching.StitchConfiguration;
import com.quarirex.photaf.stitching.StitchConfiguration.BackgroundState;
import com.quarirex.photaf.stitching.StitchingService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StitchTest {

	/**
	 * Three frames of 640x480 give the 1920-pixel-wide panorama checked below.
	 */
	static final int FRAMES = 3;

	@Before
	public void setUp() throws Exception {
		Device.prepare();
	}

	/** A folder holding the frames a capture leaves. */
	static void captured(String folder) throws Exception {
		FileStorage.createFolder(folder);
		for (int i = 0; i < FRAMES; i++)
			try (FileOutputStream out = new FileOutputStream(FileStorage.getPhotafPicPath(folder, i))) {
				out.write(Device.scene(i));
			}
	}

	static Intent extras(String folder) {
		// The frame count, coverage and angle given here come back in the written config.
		return new Intent(RuntimeEnvironment.getApplication(), StitchPanoramaActivity.class)
				.putExtra("m_CurrentBitmapIndex", FRAMES).putExtra("m_FolderName", folder)
				.putExtra("m_PanoramaCoverage", 140f).putExtra("m_Angle", 25f);
	}

	static StitchConfiguration job(String folder, BackgroundState state, int frame) {
		StitchConfiguration config = new StitchConfiguration();
		config.m_FolderName = folder;
		// The index counts frames taken so far: frame 0 gives 1, and the last frame, 2, gives 3.
		config.m_CurrentBitmapIndex = frame + 1;
		config.m_PanoramaCoverage = 140;
		config.m_BackgroundJob = true;
		config.mState = state;
		config.mFileName = FileStorage.getPhotafPicPath(folder, frame);
		return config;
	}

	static void queueSession(String folder, BackgroundState last) {
		// Five steps for three frames: a start on frame 0, an add for each of frames 0, 1 and 2,
		// then the closing step on frame 2.
		Device.stitchingService.addToQueue(job(folder, BackgroundState.BG_START, 0), null);
		for (int i = 0; i < FRAMES; i++)
			Device.stitchingService.addToQueue(job(folder, BackgroundState.BG_ADD, i), null);
		Device.stitchingService.addToQueue(job(folder, last, FRAMES - 1), null);
	}

	/** Waits for the finished step's rename dialog and answers it with the name. */
	static void rename(String name) throws Exception {
		// Other dialogs can be on screen too; only the one holding nameEditText is the naming
		// dialog.
		Device.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null
				&& ShadowAlertDialog.getLatestDialog().findViewById(R.id.nameEditText) != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.nameEditText)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click's work (the rename and the viewer start) run before the test checks it.
		Device.idle();
	}

	@Test
	public void normalJobStitchesTheFramesTagsTheLocationAndOpensTheRenamedPanorama() throws Exception {
		captured("pano");
		StitchPanoramaActivity screen = Robolectric.buildActivity(StitchPanoramaActivity.class,
				extras("pano").putExtra("m_Latitude", 52.25).putExtra("m_Longitude", -21.5)).setup().get();
		rename("harbour");
		assertEquals("100%", screen.percentText.getText().toString());
		assertTrue(screen.elapsedText.getText().toString().startsWith("Elapsed Time:"));
		// After the rename, the capture folder "pano" no longer exists and the files sit under
		// "harbour".
		assertFalse(FileStorage.folderExists("pano"));
		File hd = new File(FileStorage.getHdPicPath("harbour"));
		// Three 640x480 frames side by side.
		android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		android.graphics.BitmapFactory.decodeFile(hd.getPath(), size);
		// 3 frames × 640 = 1920 wide, and the frames' own height of 480.
		assertEquals(1920, size.outWidth);
		assertEquals(480, size.outHeight);
		JSONObject config = new JSONObject(new String(Files.readAllBytes(new File(FileStorage.getConfigPath("harbour")).toPath())));
		assertEquals(25, config.getDouble("m_Angle"), 0.001);
		assertEquals(140, config.getDouble("m_PanoramaCoverage"), 0.001);
		assertTrue(config.getBoolean("m_IsStitched"));
		assertEquals(52.25, config.getDouble("m_Latitude"), 0.001);
		float[] latLong = new float[2];
		// getLatLong returns true only when GPS tags were written, and the tags give back the same
		// latitude and longitude.
		assertTrue(new ExifInterface(hd.getPath()).getLatLong(latLong));
		assertEquals(52.25, latLong[0], 0.001);
		assertEquals(-21.5, latLong[1], 0.001);
		Intent viewer = shadowOf(screen).getNextStartedActivity();
		assertEquals(ViewPanoramaActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("harbour", viewer.getStringExtra("FileName"));
	}

	@Test
	public void backgroundSessionGivesTheSameFilesAndResumeReattachesTheScreen() throws Exception {
		captured("bg");
		StitchPanoramaActivity screen;
		// The service is held while the screen comes up, so the session is still running when it
		// asks to resume.
		synchronized (Device.stitchingService) {
			queueSession("bg", BackgroundState.BG_FINISH);
			screen = Robolectric.buildActivity(StitchPanoramaActivity.class, extras("bg").putExtra("resume", true)).setup().get();
		}
		// With resume set, the screen stays open and still receives the session's end, shown by
		// the naming dialog below.
		assertFalse(screen.isFinishing());
		// Keeping the same name "bg" must still leave the picture and the config in place.
		rename("bg");
		assertTrue(new File(FileStorage.getHdPicPath("bg")).length() > 0);
		JSONObject config = new JSONObject(new String(Files.readAllBytes(new File(FileStorage.getConfigPath("bg")).toPath())));
		assertTrue(config.getBoolean("m_IsStitched"));
		// No location extras were given, so no latitude key is written.
		assertFalse(config.has("m_Latitude"));
		assertEquals("bg", shadowOf(screen).getNextStartedActivity().getStringExtra("FileName"));
	}

	@Test
	public void cancelledSessionWritesNothing() throws Exception {
		captured("gone");
		queueSession("gone", BackgroundState.BG_CANCEL);
		// The check waits until the queue is drained, so a missing picture means nothing was
		// written, not that the session is still running.
		Device.waitFor(() -> Device.stitchingService.isIdle());
		assertFalse(new File(FileStorage.getHdPicPath("gone")).exists());
	}

	@Test
	public void workerThatStopQueueLeftStitchingTakesNoMoreJobs() throws Exception {
		StitchingService service = Device.stitchingService;
		captured("a");
		captured("b");
		StitchConfiguration a = job("a", BackgroundState.BG_START, FRAMES - 1);
		StitchConfiguration b = job("b", BackgroundState.BG_START, FRAMES - 1);
		// With m_BackgroundJob off, each job is a whole stitch of all three frames rather than a
		// step of a session.
		a.m_BackgroundJob = b.m_BackgroundJob = false;
		// The worker running before stopQueue, kept so the wait below can check that it has ended.
		Thread first = ReflectionHelpers.getField(service, "mStitchingThread");
		service.addToQueue(a, null);
		// The config is written as the job begins, before the frames are stitched.
		while (!new File(FileStorage.getConfigPath("a")).exists())
			Thread.yield();
		// The worker, mid-job, outlasts stopQueue's wait, and a new job comes in.
		synchronized (service) {
			service.stopQueue();
			service.addToQueue(b, null);
		}
		// b's picture appears only if a new worker took the job, since the first one must be gone.
		Device.waitFor(() -> !first.isAlive() && new File(FileStorage.getHdPicPath("b")).exists() && service.isIdle());
		// Read after the old worker has ended, so its exit did not clear the flag the new worker
		// runs under.
		assertTrue("the new worker still runs", ReflectionHelpers.<Boolean>getField(service, "mRunning"));
	}
}
