package com.jaltevo.scamera.ui.livewallpaper;

/**
 * Replays a deferred visibility change by resuming or pausing the view. It reads glView directly,
 * so it must run only after that field is assigned.
 */
final class VisibilityTask implements Runnable {
	final GLWallpaperEngine engine;
	private final boolean visible;

	VisibilityTask(final GLWallpaperEngine engine, final boolean visible) {
		this.engine = engine;
		this.visible = visible;
	}

	@Override
	public final void run() {
		if (visible) {
			engine.glView.onResume();
		} else {
			engine.glView.onPause();
		}
	}
}
