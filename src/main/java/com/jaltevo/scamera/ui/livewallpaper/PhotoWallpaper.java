package com.jaltevo.scamera.ui.livewallpaper;

/**
 * Live wallpaper that shows a selected photo.
 */
@SuppressWarnings("boxing")
public class PhotoWallpaper extends GLWallpaperService {
	@Override
	public Engine onCreateEngine() {
		// Each engine gets this service as its context and as the GLWallpaperEngine owner.
		final PhotoWallpaper outer = this;

		// A new engine is built per call, so every instance reads preferences and owns its own
		// renderer.
		return new PhotoWallpaperEngine(outer);
	}
}
