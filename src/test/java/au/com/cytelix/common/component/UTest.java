/*
 * Checks how ISO time strings are read under a default zone other than UTC, and that the scanner's
 * frame drawables are empty inside.
 */
package au.com.cytelix.common.component;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.Rect;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UTest {

	/** The server's ISO times, as getDateTime's comment lists them, are the instants they name in any zone (to the second). */
	@Test
	public void isoTimesAreReadWithAndWithoutFractionAndZone() {
		TimeZone zone = TimeZone.getDefault();
		// With a default zone ten hours from UTC, any use of the local zone for a time given in Z
		// would show up as a shift.
		TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
		try {
			assertEquals(1400435299L, U.getTime("2014-05-18T17:48:19Z") / 1000);
			// 17:48:41 at +10:00 is 36000 seconds before the same clock time in Z, giving
			// 1400399321; dividing by 1000 drops the .63.
			assertEquals(1400399321L, U.getTime("2014-05-18T17:48:41.63+10:00") / 1000);
			assertEquals(1400435370L, U.getTime("2014-05-18T17:49:30.45Z") / 1000);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** The scanner frames are a grey outline over the camera picture, filled with nothing. */
	@Test
	public void drawnFramesAreTransparentInside() {
		assertEquals(Color.TRANSPARENT, U.drewRect(new Rect(0, 0, 100, 100), 1).getColor().getDefaultColor());
		assertEquals(Color.TRANSPARENT, U.drewRect(new Rect(0, 0, 100, 100)).getColor().getDefaultColor());
	}
}
