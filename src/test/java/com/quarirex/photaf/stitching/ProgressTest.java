/*
 * Checks StitchingService's shown progress. mFakeProgressRunnable moves mProgress forward at
 * m_Derivative percent a second. The progress never passes the next value that progressCallback
 * reported, never goes back, and never goes over 100.
 */
package com.quarirex.photaf.stitching;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgressTest {

	@Test
	public void shownProgressMovesAtTheRateBetweenCallbacksButNeverPastTheNextValueOrBack() {
		StitchingService service = Robolectric.setupService(StitchingService.class);
		service.progressCallback(40, 55);
		service.m_Derivative = 4;
		// 1.5 s at 4 percent a second.
		service.mFakeProgressRunnable.run();
		assertEquals(46, service.mProgress, 0.001);
		// Two more runs would give 58, but progress stops at the reported next value, 55.
		service.mFakeProgressRunnable.run();
		service.mFakeProgressRunnable.run();
		assertEquals(55, service.mProgress, 0.001);
		// A lower report does not move it back.
		service.progressCallback(50, 120);
		assertEquals(55, service.mProgress, 0.001);
		service.m_Derivative = 100;
		service.mFakeProgressRunnable.run();
		// 55 + 150 would be 205; it is held at 100 even though the next value is 120.
		assertEquals(100, service.mProgress, 0.001);
	}
}
