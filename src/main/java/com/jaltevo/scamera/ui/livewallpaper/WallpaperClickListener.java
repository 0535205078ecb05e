package com.jaltevo.scamera.ui.livewallpaper;

import android.view.View;
import android.widget.AdapterView;

/**
 * Saves the tapped folder's name as the wallpaper file, which triggers the engine's preference
 * listener to reload, and then closes the settings. The folder array must match the adapter's
 * rows.
 */
final class WallpaperClickListener implements AdapterView.OnItemClickListener {
	final PhotoWallpaperSettings settings;

	private final String[] folders;

	WallpaperClickListener(final PhotoWallpaperSettings settings,
			final String[] folderNames) {
		this.settings = settings;
		folders = folderNames;
	}

	@Override
	public void onItemClick(final AdapterView<?> a, final View view,
			final int position, final long id) {
		// A negative position is ignored. commit writes synchronously, so the value is stored
		// before finish closes the screen.
		if (position >= 0) {
			settings.editor.putString("wallpaperFileName",
					folders[position]);
			settings.editor.commit();
			settings.finish();
		}
	}
}
