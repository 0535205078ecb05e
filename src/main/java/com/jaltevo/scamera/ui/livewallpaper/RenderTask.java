package com.jaltevo.scamera.ui.livewallpaper;

/**
 * Requests a frame from the engine, so a changed scene is actually drawn.
 */
final class RenderTask implements Runnable {
	final PhotoWallpaperEngine engine;

	RenderTask(final PhotoWallpaperEngine engine) {
		this.engine = engine;
	}

	@Override
	public final void run() {
		engine.requestRender();
	}
}
