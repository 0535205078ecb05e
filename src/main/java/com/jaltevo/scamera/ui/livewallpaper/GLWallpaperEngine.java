package com.jaltevo.scamera.ui.livewallpaper;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom OpenGL-enabled WallpaperService.Engine. Uses GLSurfaceView internally;
 * calls made before the view exists are queued and replayed once the surface
 * is created.
 */
public class GLWallpaperEngine extends WallpaperService.Engine {
	private int renderMode;

	final GLWallpaperService service;

	private Object lock = new Object();

	GLSurfaceView glView = null;

	private List<Runnable> pendingActions = new ArrayList<Runnable>();

	public GLWallpaperEngine(final GLWallpaperService service) {
		// Engine is an inner class of WallpaperService, so its constructor needs the enclosing
		// service instance.
		service.super();
		this.service = service;
	}

	/**
	 * Before the view exists this is a no-op, not queued, because a render request has nothing to
	 * draw yet.
	 */
	public final void requestRender() {
		if (glView != null) {
			glView.requestRender();
		}
	}

	/**
	 * Sets the render mode, or queues it until the GL view is created.
	 * 
	 * @param renderMode
	 * @see android.opengl.GLSurfaceView#setRenderMode(int)
	 */
	public final void setRenderMode(final int renderMode) {
		synchronized (lock) {
			if (glView != null) {
				glView.setRenderMode(renderMode);
			} else {
				this.renderMode = renderMode;
				// Queued calls replay in insertion order. setRenderer must be queued before this
				// one, because GLSurfaceView creates its render thread in setRenderer.
				pendingActions.add(new RenderModeTask(this, renderMode));
			}
		}
	}

	/**
	 * Sets the renderer, or queues it until the GL view is created.
	 * 
	 * @param renderer
	 * @see android.opengl.GLSurfaceView#setRenderer(android.opengl.GLSurfaceView.Renderer)
	 */
	public final void setRenderer(final GLSurfaceView.Renderer renderer) {
		synchronized (lock) {
			if (glView != null) {
				glView.setRenderer(renderer);

				// Keep the view paused while the wallpaper is hidden.
				if (!isVisible()) {
					glView.onPause();
				}
			} else {
				pendingActions.add(new SetRendererTask(this, renderer));
			}
		}
	}

	public final void queueEvent(final Runnable r) {
		synchronized (lock) {
			if (glView != null) {
				glView.queueEvent(r);
			} else {
				pendingActions.add(new QueueEventTask(this, r));
			}
		}
	}

	@Override
	public void onSurfaceChanged(final SurfaceHolder holder, final int format,
			final int w, final int h) {
		synchronized (lock) {
			if (glView != null) {
				glView.surfaceChanged(holder, format, w, h);
			} else {
				pendingActions.add(new SurfaceChangedTask(this, holder, format,
						w, h));
			}
		}
	}

	@Override
	public void onSurfaceCreated(final SurfaceHolder holder) {
		synchronized (lock) {
			if (glView == null) {
				// glView is assigned before the replay, so each replayed call reaches the view
				// instead of queueing itself again. The lock is reentrant, so those calls can take
				// it from here.
				glView = new WallpaperGLView(this, service);
				for (final Runnable action : pendingActions) {
					action.run();
				}
				// Cleared after the replay so no action runs twice if a later surface is created.
				pendingActions.clear();
			}
			glView.surfaceCreated(holder);
		}
	}

	@Override
	public void onSurfaceDestroyed(final SurfaceHolder holder) {
		synchronized (lock) {
			// A destroy arriving before any view exists is dropped, not queued.
			if (glView != null) {
				glView.surfaceDestroyed(holder);
			}
		}
	}

	@Override
	public void onVisibilityChanged(final boolean visible) {
		super.onVisibilityChanged(visible);
		synchronized (lock) {
			if (glView != null) {
				if (visible) {
					glView.onResume();
				} else {
					glView.onPause();
				}
			} else {
				// Visibility is queued too, so the view starts paused or resumed to match the
				// state at creation.
				pendingActions.add(new VisibilityTask(this, visible));
			}
		}
	}
}
