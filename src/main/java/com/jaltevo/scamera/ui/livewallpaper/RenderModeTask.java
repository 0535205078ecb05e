/*
 * Replays a deferred render mode change once the engine's GL view exists, by calling setRenderMode
 * again.
 */
package com.jaltevo.scamera.ui.livewallpaper;

final class RenderModeTask implements Runnable {
	final GLWallpaperEngine engine;
	private final int renderMode;

	RenderModeTask(final GLWallpaperEngine engine, final int renderMode) {
		this.engine = engine;
		this.renderMode = renderMode;
	}

	@Override
	public final void run() {
		engine.setRenderMode(renderMode);
	}
}
