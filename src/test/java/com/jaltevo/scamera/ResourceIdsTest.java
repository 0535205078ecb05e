package com.jaltevo.scamera;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void idsTheCodeNamesAsNumbersKeepTheirValues() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(2131230728, R.string.ok);
		assertEquals("OK", context.getString(2131230728));
		assertEquals("Cancel", context.getString(2131230729));
		assertEquals(R.string.yes, 2131230730);
		assertEquals(R.string.no, 2131230731);
		assertEquals(context.getString(R.string.need_compass), context.getString(2131230773));
		assertEquals(context.getString(R.string.geotagging), context.getString(2131230843));
		assertEquals(2131361805, R.id.flash_button);
		assertEquals(2130837525, R.drawable.wb_auto);
		assertEquals(2130837526, R.drawable.wb_cloudy_daylight);
		assertEquals(2130837527, R.drawable.wb_daylight);
		assertEquals(2130837528, R.drawable.wb_fluorescent);
		assertEquals(2130837529, R.drawable.wb_incandescent);
	}
}
