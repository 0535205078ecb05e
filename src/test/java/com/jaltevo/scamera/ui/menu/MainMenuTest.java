/*
 * Drives the main menu and the help screen. Each menu entry is clicked, and the activity it
 * started is read back from Robolectric's record of started intents. The help screen is checked to
 * load a page picked by the default locale.
 */
package com.jaltevo.scamera.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.jaltevo.scamera.R;
import com.jaltevo.scamera.host.Device;
import com.jaltevo.scamera.storage.FileStorage;
import com.jaltevo.scamera.ui.actions.PanoramasActivity;
import com.jaltevo.scamera.ui.camera.NewPanoramaActivity;
import com.jaltevo.scamera.ui.help.HelpActivity;
import com.jaltevo.scamera.ui.settings.Preferences;

import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/**
	 * The help test changes the JVM-wide default locale, which would otherwise carry over into
	 * later tests run in the same JVM.
	 */
	@After
	public void tearDown() {
		Locale.setDefault(Locale.US);
	}

	/**
	 * getNextStartedActivity takes the intent off Robolectric's record, so each call returns the
	 * intent started by its own click, or null if the click started nothing.
	 */
	static Intent choose(MainMenuActivity menu, int entry) {
		menu.findViewById(entry).performClick();
		return shadowOf(menu).getNextStartedActivity();
	}

	/**
	 * A fresh HelpActivity is built on each call so that it reads the locale as set at that
	 * moment; the result is the URL its WebView last loaded.
	 */
	static String helpPage() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		return shadowOf((WebView) help.findViewById(R.id.wv_help)).getLastLoadedUrl();
	}

	@Test
	public void eachEntryOpensItsScreenAndNewPanoramaGetsAFreshFolder() throws Exception {
		Device.prepare();
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		Intent camera = choose(menu, R.id.menu_new_panorama);
		assertEquals(NewPanoramaActivity.class.getName(), camera.getComponent().getClassName());
		assertEquals(1, camera.getIntExtra("Action", 0));
		String folder = camera.getStringExtra("FileName");
		// Six two-digit fields joined by dashes and an underscore after the "Panorama_Camera_"
		// prefix. The folder name is passed as the message, so a failure shows the name that was
		// made.
		assertTrue(folder, folder.matches("Panorama_Camera_\\d\\d-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d"));
		// The folder holding the config path is made on the click, before the camera opens, and it
		// gets a .nomedia file, which keeps Android's media scanner from listing its frames.
		assertTrue(new File(new File(FileStorage.getConfigPath(folder)).getParentFile(), ".nomedia").exists());
		assertEquals(PanoramasActivity.class.getName(), choose(menu, R.id.menu_saved_panoramas).getComponent().getClassName());
		assertEquals(Preferences.class.getName(), choose(menu, R.id.menu_settings).getComponent().getClassName());
		assertEquals(HelpActivity.class.getName(), choose(menu, R.id.menu_help).getComponent().getClassName());
	}

	@Test
	public void helpShowsThePageOfTheLanguage() throws Exception {
		// The US locale set by tearDown gives the plain page. Polish, Japanese and Korean give
		// help_ followed by the language code.
		assertEquals("file:///android_asset/help.html", helpPage());
		Locale.setDefault(new Locale("pl"));
		assertEquals("file:///android_asset/help_pl.html", helpPage());
		Locale.setDefault(Locale.JAPANESE);
		assertEquals("file:///android_asset/help_ja.html", helpPage());
		Locale.setDefault(Locale.KOREAN);
		assertEquals("file:///android_asset/help_ko.html", helpPage());
	}
}
