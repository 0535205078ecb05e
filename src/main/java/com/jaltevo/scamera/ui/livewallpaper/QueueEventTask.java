/*
 * Replays a deferred queueEvent call. By the time it runs, the view exists, so the event goes to
 * the view's GL thread.
 */
package com.jaltevo.scamera.ui.livewallpaper;

final class QueueEventTask implements Runnable {
	final GLWallpaperEngine engine;
	private final Runnable event;

	QueueEventTask(final GLWallpaperEngine engine, final Runnable event) {
		this.engine = engine;
		this.event = event;
	}

	@Override
	public final void run() {
		engine.queueEvent(event);
	}
}
