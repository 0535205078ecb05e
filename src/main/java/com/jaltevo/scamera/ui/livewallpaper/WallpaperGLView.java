package com.jaltevo.scamera.ui.livewallpaper;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

/**
 * This GL view is never attached to a window. It draws into the wallpaper's surface instead.
 */
final class WallpaperGLView extends GLSurfaceView {
	final GLWallpaperEngine engine;

	WallpaperGLView(final GLWallpaperEngine engine, final Context context) {
		super(context);
		this.engine = engine;
	}

	@Override
	public final SurfaceHolder getHolder() {
		// GLSurfaceView's constructor asks before engine is set; that first holder only gets the
		// view's own callback, which the engine replays by hand.
		return engine == null ? super.getHolder() : engine.getSurfaceHolder();
	}
}
