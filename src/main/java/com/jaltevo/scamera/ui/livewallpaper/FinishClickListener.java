package com.jaltevo.scamera.ui.livewallpaper;

import android.content.DialogInterface;

/**
 * Handles the dialog button by finishing the wallpaper settings activity, which ends the screen
 * when there is nothing to pick.
 */
final class FinishClickListener implements DialogInterface.OnClickListener {
	final PhotoWallpaperSettings settings;

	FinishClickListener(final PhotoWallpaperSettings settings) {
		this.settings = settings;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		settings.finish();
	}
}
