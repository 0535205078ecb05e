/*
 * Exercises the settings screen reached from the main menu: quality labels built from the stored
 * camera probe, clearing cached frames with and without cancelling, exporting panoramas, and
 * preferences that the rest of the app then reads. setUp gives two folders, "one" and "two", each
 * with an HD picture, three frames and an empty config file, so every action has files it should
 * touch and files it should leave. The tasks run in the background and end by showing an alert
 * dialog, whose title the tests wait for or compare.
 */
package com.jaltevo.scamera.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.jaltevo.scamera.R;
import com.jaltevo.scamera.host.Device;
import com.jaltevo.scamera.storage.FileStorage;
import com.jaltevo.scamera.ui.camera.NewPanoramaActivityPortrait;
import com.jaltevo.scamera.ui.menu.MainMenuActivity;
import com.jaltevo.scamera.ui.splashscreen.SplashScreenActivity;
import com.jaltevo.scamera.ui.viewer.ViewerTest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The screen every test starts from; openSettings clicks its settings entry.
	 */
	MainMenuActivity menu;

	@Before
	public void setUp() throws Exception {
		Device.prepare();
		for (String name : new String[] { "one", "two" }) {
			FileStorage.createFolder(name);
			ViewerTest.writeImage(FileStorage.getHdPicPath(name));
			for (int i = 0; i < 3; i++)
				ViewerTest.writeImage(FileStorage.getPhotafPicPath(name, i));
			// An empty config is enough; the clear-cache test only checks that it survives.
			new File(FileStorage.getConfigPath(name)).createNewFile();
		}
		menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		Locale.setDefault(Locale.US);
	}

	Preferences openSettings() throws Exception {
		menu.findViewById(R.id.menu_settings).performClick();
		// Device.follow(menu) gives the activity the click started, which must be the settings
		// screen for the cast to hold.
		return (Preferences) Device.follow(menu);
	}

	/**
	 * Compared against the titles that the background tasks show when they are done.
	 */
	static String latestTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void qualityListShowsThePictureSizesTheCameraProbeStored() throws Exception {
		PhotafSettings stored = new PhotafSettings(menu);
		// Sizes are stored for qualities 0 and 2 only, leaving 1 unprobed.
		stored.setCameraResWidth(0, 640);
		stored.setCameraResHeight(0, 480);
		stored.setCameraResWidth(2, 2048);
		stored.setCameraResHeight(2, 1536);
		CharSequence[] entries = ((ListPreference) openSettings().findPreference("quality")).getEntries();
		// The label joins the quality name with the stored width and height, 640 and 480.
		assertEquals("Normal - 640x480", entries[0].toString());
		// Nothing probed for "High": its label stays as it is.
		assertEquals("High", entries[1].toString());
		assertEquals("Maximum - 2048x1536", entries[2].toString());
	}

	@Test
	public void clearCacheDeletesOnlyTheFramesOnceConfirmed() throws Exception {
		openSettings().findViewById(R.id.ClearCacheButton).performClick();
		// Clearing asks first; the positive answer starts the task.
		Device.answerDialog(DialogInterface.BUTTON_POSITIVE);
		// The task runs in the background, so the checks wait for its done dialog.
		Device.waitFor(() -> latestTitle().equals(menu.getString(R.string.ClearCacheTaskDone)));
		for (String name : new String[] { "one", "two" }) {
			assertFalse(new File(FileStorage.getPhotafPicPath(name, 0)).exists());
			assertFalse(new File(FileStorage.getPhotafPicPath(name, 2)).exists());
			// Only the numbered frames go; the HD picture and the config stay.
			assertTrue(new File(FileStorage.getHdPicPath(name)).exists());
			assertTrue(new File(FileStorage.getConfigPath(name)).exists());
		}
	}

	@Test
	public void cancellingTheProgressStopsClearing() throws Exception {
		List<Runnable> background = new ArrayList<Runnable>();
		// AsyncTask work is put in the list instead of run, so it stays held until the test runs
		// it by hand after the cancel.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		Preferences settings = openSettings();
		settings.findViewById(R.id.ClearCacheButton).performClick();
		Device.answerDialog(DialogInterface.BUTTON_POSITIVE);
		// The progress dialog's title, taken before the cancel, so it can be compared after the
		// held work has run.
		String title = latestTitle();
		((ProgressDialog) settings.m_ProgressDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The cancel is handled first, then the held work runs, then idling again delivers
		// whatever that work posted back. The frame still being there and no new dialog title
		// together show the cancel stopped both the deleting and the done dialog.
		Device.idle();
		background.forEach(Runnable::run);
		Device.idle();
		assertTrue(new File(FileStorage.getPhotafPicPath("one", 0)).exists());
		assertEquals(title, latestTitle());
	}

	@Test
	public void exportCopiesEachPanoramaToPictures() throws Exception {
		// The button with id ResetSettings starts the export here; its done dialog has the
		// InstallDefaultSettingsTaskDone title.
		openSettings().findViewById(R.id.ResetSettings).performClick();
		Device.waitFor(() -> latestTitle().equals(menu.getString(R.string.InstallDefaultSettingsTaskDone)));
		// Each folder's panorama is copied as the folder name plus ".jpg"; a length above zero
		// shows that content was written, not just an empty file.
		assertTrue(new File(FileStorage.getPanoramaPicturesDir(), "one.jpg").length() > 0);
		assertTrue(new File(FileStorage.getPanoramaPicturesDir(), "two.jpg").length() > 0);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.endsWith(FileStorage.getPanoramaPicturesDir()));
	}

	@Test
	public void changedPreferencesAreWhatTheAppThenReads() throws Exception {
		// Polish is both the default locale and the app's current language, so there is a language
		// to switch away from and back to.
		Locale.setDefault(new Locale("pl"));
		SplashScreenActivity.currentLanguage = "pl";
		Preferences settings = openSettings();
		((CheckBoxPreference) settings.findPreference("portraitMode")).setChecked(true);
		menu.findViewById(R.id.menu_new_panorama).performClick();
		assertEquals(NewPanoramaActivityPortrait.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		Preference english = settings.findPreference("forceUseEnglish");
		// The listener is called directly; returning true accepts the change. Forcing English
		// switches the locale, finishes the settings screen and opens it again.
		assertTrue(english.getOnPreferenceChangeListener().onPreferenceChange(english, Boolean.TRUE));
		assertTrue(Locale.getDefault().getLanguage().startsWith("en"));
		assertTrue(settings.isFinishing());
		assertEquals(Preferences.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		// Turning it off brings back Polish, the language set at the start.
		english.getOnPreferenceChangeListener().onPreferenceChange(english, Boolean.FALSE);
		assertEquals("pl", Locale.getDefault().getLanguage());
	}
}
