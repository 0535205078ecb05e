package com.jaltevo.scamera.ui.livewallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ListView;

import com.jaltevo.scamera.R;
import com.jaltevo.scamera.storage.FileStorage;
import com.jaltevo.scamera.ui.actions.LazyAdapter;

/**
 * Lists the photo folders from FileStorage and saves the tapped folder's name in the shared
 * preferences that PhotoWallpaperEngine watches. If there are no folders, a dialog that cannot be
 * cancelled shows instead, and its button closes the screen. The list and its adapter are built in
 * onResume and torn down in onPause, so each resume shows the folders present at that moment.
 */
public class PhotoWallpaperSettings extends Activity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private LazyAdapter adapter = null;
	private SharedPreferences prefs = null;
	/**
	 * Kept in a field so that WallpaperClickListener can write the chosen name through it.
	 */
	SharedPreferences.Editor editor = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_customlist);

		prefs = getSharedPreferences("PhotoWallpaperSettings",
				android.content.Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);
		editor = prefs.edit();

		// Checked once at creation; the list below is still built on resume behind the dialog.
		if (FileStorage.listFolderNames().length == 0) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.no_photos))
					.setCancelable(false)
					.setIcon(R.drawable.icon)
					.setTitle(getString(R.string.nameapp))
					.setPositiveButton(getString(R.string.ok),
							new FinishClickListener(this));
			builder.create().show();
		}

	}

	@Override
	protected void onDestroy() {
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adapter != null) {
			// Stops the adapter's image loader thread when the screen is left, and dropping the
			// adapter forces a rebuild on the next resume.
			adapter.mImageLoader.stopThread();
			adapter = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The same array feeds the adapter and the click listener, so a row's position indexes the
		// matching folder name.
		final String[] names = FileStorage.listFolderNames();
		if (adapter != null) {
			adapter.mImageLoader.stopThread();
		} else {
			adapter = new LazyAdapter(this, names);

			final ListView list = (ListView) findViewById(R.id.list);
			list.setDivider(new ColorDrawable(0xFF444444));
			list.setDividerHeight(1);
			list.setAdapter(adapter);

			list.setOnItemClickListener(new WallpaperClickListener(this, names));
		}
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
			final String key) {
	}
}
