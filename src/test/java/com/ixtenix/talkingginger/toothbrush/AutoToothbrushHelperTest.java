/*
 * Checks how the swipe action codes 104 to 107 move the automatic toothbrush, and that any other
 * code is refused.
 */
package com.ixtenix.talkingginger.toothbrush;

import static org.junit.Assert.assertEquals;

import com.ixtenix.talkingginger.toothbrush.AutoToothbrushHelper.ToothbrushPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoToothbrushHelperTest {

	@Test
	public void oppositeSwipeReturnsToMiddleAndOthersMoveToTheirSide() {
		AutoToothbrushHelper helper = new AutoToothbrushHelper();
		// Starting from MIDDLE, 104 moves LEFT; its opposite, 105, returns the brush to MIDDLE,
		// and 105 again moves it RIGHT.
		assertEquals(ToothbrushPosition.LEFT, helper.changePosition(104));
		assertEquals(ToothbrushPosition.MIDDLE, helper.changePosition(105));
		assertEquals(ToothbrushPosition.RIGHT, helper.changePosition(105));
		// From RIGHT, 106 is not the opposite code, so the brush moves ABOVE; 107 then brings it
		// back to MIDDLE.
		assertEquals(ToothbrushPosition.ABOVE, helper.changePosition(106));
		assertEquals(ToothbrushPosition.MIDDLE, helper.changePosition(107));
		assertEquals(ToothbrushPosition.BELOW, helper.changePosition(107));
	}

	@Test(expected = IllegalArgumentException.class)
	public void otherActionsAreRefused() {
		// 100 lies outside 104 to 107, so it throws IllegalArgumentException.
		new AutoToothbrushHelper().changePosition(100);
	}
}
