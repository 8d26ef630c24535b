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
import com.quanorix.listener.PayRecordListener;

import org.junit.Test;
import org.litepal.LitePal;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The spending check before every payment (amounts in fen), with the real-name answers and pay
 * records the SDK gives to the listeners LimitUtils sets.
 */
@RunWith(RobolectricTestRunner.class)
public class SpendingLimitTest {

	@Test
	public void guestMinorsOverTheirCapsAndChildrenUnder8AreRefusedAdultsAllowed() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// the application opens the limits' database once the agreement is accepted
		LitePal.initialize(activity);
		LimitUtils limits = LimitUtils.getInstance();
		limits.init(activity, "xiaomi");
		limits.checkIsVerify("player");
		shadowOf(Looper.getMainLooper()).idle();

		// the login's answer: a guest, not verified
		assertFalse(limits.allowToCharge(600));
		assertEquals("无法充值", NewDialogUI.mTitle);
		assertEquals("游客模式下无法进行充值，请前往实名认证。", shownText());

		// age 10: at most 50 yuan a payment, 200 yuan in 30 days
		Player.realNameVerified(10, "");
		// 6800 fen is 68 yuan, over the 50 yuan per payment. 3000 fen is 30 yuan.
		assertFalse(limits.allowToCharge(6800));
		assertTrue(shownText().startsWith("超过限额，8周岁以上未满16周岁的用户，每次充值不得超过 50 元，30 天"));
		assertTrue(limits.allowToCharge(3000));
		// 180 yuan already paid today
		Player.sdkListener("payRecordListener", PayRecordListener.class).get("{\"data\":[{\"pay_time\":"
				+ System.currentTimeMillis() / 1000 + ",\"real_currency_amount\":18000}]}");
		// 180 + 30 = 210 yuan is over 200, but 180 + 20 = 200 passes, so the cap is inclusive.
		assertFalse(limits.allowToCharge(3000));
		assertTrue(limits.allowToCharge(2000));

		Player.realNameVerified(7, "");
		assertFalse(limits.allowToCharge(100));
		assertEquals("按国家规定，未满8周岁的玩家暂时不能充值。", shownText());

		Player.realNameVerified(20, "");
		// 100000 fen is 1000 yuan. An adult has no cap.
		assertTrue(limits.allowToCharge(100000));
	}

	/** The text of the limits' dialog on the screen. */
	private static String shownText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof NewDialogUI && dialog.isShowing());
		return ((TextView) dialog.findViewById(NewDialogUI.IdsCons.tv_content)).getText().toString();
	}
}
