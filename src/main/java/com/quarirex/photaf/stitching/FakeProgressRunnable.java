/*
 * Ticks every PERIOD ms, raising the service's mProgress by m_Derivative over one period, capped
 * at mNextProgress and at 100, and never lowering it; this step holds the service lock. It then
 * refreshes every progress view and posts itself again until progress reaches 100.
 */
package com.quarirex.photaf.stitching;

/**
 * Between two real progress callbacks, moves the shown progress on at the measured rate, so the
 * screen does not stand still while the stitcher works.
 */
final class FakeProgressRunnable implements Runnable {

	/** Milliseconds between two ticks. */
	static final long PERIOD = 1500;

	final StitchingService service;

	FakeProgressRunnable(StitchingService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		synchronized (service) {
			// m_Derivative is percent per second; the step never passes the stitcher's next
			// reported value nor 100.
			float next = service.mProgress + service.m_Derivative * PERIOD / 1000.0f;
			// Progress 40 at 2 per second gives 43, which is cut to 42 if 42 is the next reported
			// value.
			if (next > service.mNextProgress)
				next = service.mNextProgress;
			if (next > 100)
				next = 100;
			if (next > service.mProgress)
				service.mProgress = next;
		}
		service.updateAllProgress();
		if (service.mProgress < 100)
			service.mProgressFakeHandler.postDelayed(this, PERIOD);
	}
}
