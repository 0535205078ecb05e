package com.jaltevo.scamera.ui.livewallpaper;

import android.view.SurfaceHolder;

/**
 * Keeps the holder, format and size from a surface change that arrived before the view existed. On
 * replay, virtual dispatch runs the subclass override, such as PhotoWallpaperEngine's, which
 * updates its own flags.
 */
final class SurfaceChangedTask implements Runnable {
	final GLWallpaperEngine engine;
	private final int format, width, height;
	private final SurfaceHolder holder;

	SurfaceChangedTask(final GLWallpaperEngine engine,
			final SurfaceHolder holder, final int format, final int width,
			final int height) {
		this.engine = engine;
		this.holder = holder;
		this.format = format;
		this.width = width;
		this.height = height;
	}

	@Override
	public final void run() {
		engine.onSurfaceChanged(holder, format, width, height);
	}
}
