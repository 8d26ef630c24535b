/*
 * Moves the default time zone so the local clock reads noon, then feeds LimitUtils real-name
 * answers for a verified 15-year-old with an hour of play time left. A service window that
 * contains noon lets the player play, and one that starts after noon makes LimitUtils show its
 * stop dialog.
 */
package com.ixtenix.talkingfriends.bradedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.ixtenix.talkingginger.Player;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The minors' service hours: a verified minor with play time left may play inside the hours the
 * real-name server gives and is stopped outside them. The clock is set to about noon.
 */
@RunWith(RobolectricTestRunner.class)
public class CurfewTest {

	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void minorIsStoppedOutsideTheServiceHours() throws Exception {
		long day = 24 * 3600 * 1000L;
		// The offset is half a day minus the time already gone in the UTC day, so local time lands
		// on noon. For example, at 03:00 UTC the offset is 12h − 3h = 9h, and 03:00 + 9h gives
		// 12:00.
		TimeZone.setDefault(new SimpleTimeZone((int) (day / 2 - System.currentTimeMillis() % day), "noon"));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LitePal.initialize(activity);
		LimitUtils limits = LimitUtils.getInstance();
		limits.init(activity, "xiaomi");
		limits.checkIsVerify("player");
		// Runs the main-looper work that init and checkIsVerify posted before the answers are
		// given.
		shadowOf(Looper.getMainLooper()).idle();

		Player.realNameVerified(15, ",\"remaining_second_2\":3600,\"underage_service_time\":"
				+ "{\"start_time\":\"08:00:00\",\"end_time\":\"22:00:00\"}");
		// Noon falls inside 08:00–22:00, so no stop dialog is needed.
		assertFalse(limits.isShowIDCardView());

		Player.realNameVerified(15, ",\"remaining_second_2\":3600,\"underage_service_time\":"
				+ "{\"start_time\":\"13:30:00\",\"end_time\":\"22:00:00\"}");
		assertTrue(limits.isShowIDCardView());
		limits.showIDCardView();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof NewDialogUI && dialog.isShowing());
		// The message gives the hours as whole numbers, so the 13:30 start shows as 13.
		assertEquals("因未满18周岁，晚上 22 点 - 早上 13 点暂时不能进行游戏。",
				((TextView) dialog.findViewById(NewDialogUI.IdsCons.tv_content)).getText().toString());
		assertEquals("知道了", ((TextView) dialog.findViewById(NewDialogUI.IdsCons.single)).getText().toString());
	}
}
