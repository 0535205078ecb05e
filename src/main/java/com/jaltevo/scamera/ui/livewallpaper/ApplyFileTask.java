/*
 * Loads the engine's chosen wallpaper file into the renderer and asks for a redraw. It does
 * nothing once the engine has dropped its renderer.
 */
package com.jaltevo.scamera.ui.livewallpaper;

final class ApplyFileTask implements Runnable {
	final PhotoWallpaperEngine engine;

	ApplyFileTask(final PhotoWallpaperEngine engine) {
		this.engine = engine;
	}

	@Override
	public final void run() {
		if (engine.renderer != null) {
			engine.renderer.loadFile(engine.wallpaperFileName);
			engine.requestRender();
		}
	}
}
