package com.jaltevo.scamera.ui.livewallpaper;

import android.opengl.GLSurfaceView;

/**
 * Replays a deferred setRenderer call. At replay the view exists, so the renderer is attached to
 * it and paused if the wallpaper is hidden.
 */
final class SetRendererTask implements Runnable {
	final GLWallpaperEngine engine;
	private final GLSurfaceView.Renderer renderer;

	SetRendererTask(final GLWallpaperEngine engine,
			final GLSurfaceView.Renderer renderer) {
		this.engine = engine;
		this.renderer = renderer;
	}

	@Override
	public final void run() {
		engine.setRenderer(renderer);
	}
}
