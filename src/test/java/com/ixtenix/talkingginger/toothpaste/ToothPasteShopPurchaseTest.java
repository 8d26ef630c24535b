package com.ixtenix.talkingginger.toothpaste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.talkingfriends.bradedex.LimitUtils;
import com.ixtenix.talkingfriends.bradedex.NewDialogUI;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.Player;
import com.ixtenix.talkingginger.StartGameTest;
import com.storepay.StorePay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * From the launcher: the toothpaste button opens the shop; a paid pack is refused to the
 * unverified guest by the minors' limits, and once the player is a verified adult and the store
 * is paid, the pack's tubes are added.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToothPasteShopPurchaseTest {

	@Test
	public void paidPackIsRefusedToTheGuestAndAddsTubesOncePaidByAVerifiedAdult() throws Exception {
		// The grid of an earlier start: one paid pack of 10 tubes.
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("iapuPacks",
				"[{\"id\":\"toothpaste.small\",\"price\":\"6\",\"items\":[{\"name\":\"toothpaste\",\"amount\":10}]}]")
				.commit();
		Main main = Player.startGame().main;
		// the guest login's real-name answer has been read
		assertTrue(StartGameTest.idleUntil(10000, () -> LimitUtils.getInstance().getSP().contains("age")));
		ToothPasteManager toothPaste = main.getToothPasteManager();
		int before = toothPaste.getNumber();

		Player.tap(main.findViewById(R.id.toothPasteBuy));
		assertTrue("the shop lists the pack", StartGameTest.idleUntil(10000,
				() -> main.findViewById(R.id.toothPasteBuyList) != null && pack(main, "10") != null));

		// The guest is refused before any payment: a dialog shows and the count is unchanged.
		Player.tap(pack(main, "10"));
		assertTrue(StartGameTest.idleUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof NewDialogUI));
		Dialog refusal = ShadowDialog.getLatestDialog();
		assertTrue(refusal.isShowing());
		// mTitle is read from the class, not from this dialog.
		assertEquals("无法充值", NewDialogUI.mTitle);
		assertEquals(before, toothPaste.getNumber());
		refusal.findViewById(1).performClick(); // 取消

		// A verified age of 20 lifts the minors' limits for the next tap.
		Player.realNameVerified(20, "");
		// Set before the tap, so the store's answer for this pack is a payment.
		StorePay.payNextForTest(ToothPastePack.SMALL.getId());
		Player.tap(pack(main, "10"));
		assertTrue(StartGameTest.idleUntil(10000, () -> toothPaste.getNumber() == before + 10));
		// The shop header's balance shows the new count too.
		assertEquals(Integer.toString(before + 10),
				((TextView) main.findViewById(R.id.wardrobeHeaderBalanceText)).getText().toString());
	}

	/** The shop's row showing this number of tubes, or null. */
	static View pack(Main main, String tubes) {
		// Expects the list to be on screen; callers check for it first, since a missing list
		// throws here.
		ViewGroup list = (ViewGroup) main.findViewById(R.id.toothPasteBuyList);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView number = list.getChildAt(i).findViewById(R.id.toothPasteBuyItemNumber);
			// Exact match, so "10" does not pick a "100" row, and rows without a number view are
			// passed over. contentEquals takes the view's CharSequence as it is.
			if (number != null && tubes.contentEquals(number.getText())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}
}
