/*
 * Routes four buttons to their screens by view id. New panorama is the only button with work of
 * its own: it names and creates a storage folder first, then starts the camera activity for the
 * chosen orientation, passing the folder name so the camera saves into it.
 */
package com.jaltevo.scamera.ui.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jaltevo.scamera.R;
import com.jaltevo.scamera.storage.FileStorage;
import com.jaltevo.scamera.ui.actions.PanoramasActivity;
import com.jaltevo.scamera.ui.camera.NewPanoramaActivity;
import com.jaltevo.scamera.ui.camera.NewPanoramaActivityPortrait;
import com.jaltevo.scamera.ui.help.HelpActivity;
import com.jaltevo.scamera.ui.settings.PhotafSettings;
import com.jaltevo.scamera.ui.settings.Preferences;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The hub of the app, opened after the splash: a new panorama, the saved ones, the settings and
 * the help.
 */
public class MainMenuActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_menu);
		findViewById(R.id.menu_new_panorama).setOnClickListener(this);
		findViewById(R.id.menu_saved_panoramas).setOnClickListener(this);
		findViewById(R.id.menu_settings).setOnClickListener(this);
		findViewById(R.id.menu_help).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// An id not listed here falls through and does nothing.
		int id = view.getId();
		if (id == R.id.menu_new_panorama)
			newPanorama();
		else if (id == R.id.menu_saved_panoramas)
			startActivity(new Intent(this, PanoramasActivity.class));
		else if (id == R.id.menu_settings)
			startActivity(new Intent(this, Preferences.class));
		else if (id == R.id.menu_help)
			startActivity(new Intent(this, HelpActivity.class));
	}

	/**
	 * The new panorama's folder is named from the file name setting and the date, e.g.
	 * "Panorama_Camera_15-12-26_06-30-00", and the camera fills it.
	 */
	private void newPanorama() {
		PhotafSettings settings = new PhotafSettings(this);
		// The date pattern comes from settings. SimpleDateFormat throws IllegalArgumentException
		// on an invalid pattern, and two panoramas started within the same formatted time unit get
		// the same folder name.
		String folderName = settings.getFileName() + "_"
				+ new SimpleDateFormat(settings.getDateFormat()).format(new Date());
		// The folder is created before the camera starts, so it already exists when the camera
		// writes into it.
		FileStorage.createFolder(folderName);
		Intent intent = new Intent(this, settings.getPortraitMode()
				? NewPanoramaActivityPortrait.class : NewPanoramaActivity.class);
		// The viewer reads 2 and 3 from this same key; this screen passes 1.
		intent.putExtra("Action", 1);
		intent.putExtra("FileName", folderName);
		startActivity(intent);
	}
}
