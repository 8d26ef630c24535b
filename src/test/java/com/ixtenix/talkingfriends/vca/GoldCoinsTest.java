/*
 * Seeds a pack list in the "prefs" store before the game starts, giving a 100-coin paid stack, a
 * 20-coin pushRegister reward and a 5-coin daily reward. A fresh VcaManager is wired to the game's
 * event bus and inventory, and a purchase helper is built over it. A listener on event -400
 * records balance changes. The test then drives one paid purchase, two push events and two daily
 * checks, asserting the balance after each.
 */
package com.ixtenix.talkingfriends.vca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.ixtenix.talkingfriends.addon.StoreInventory;
import com.ixtenix.talkingfriends.bradedex.LimitUtils;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.Player;
import com.ixtenix.talkingginger.StartGameTest;
import com.storepay.StorePay;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Gold coins over the running game's purchase manager and pack list: a paid stack raises the
 * balance and the bought total, a push or daily reward raises the balance only, and the push
 * reward is given once.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoldCoinsTest {

	@Test
	public void paidStackAndRewardsRaiseTheBalance() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0);
		prefs.edit().putString("dlBaseUrl", "https://cdn.example/store/").putString("iapuPacks", "["
				+ "{\"id\":\"com.ixtenix.TalkingGinger.mi.goldcoins.stack\",\"price\":\"6\",\"items\":{\"name\":\"coins\",\"amount\":100}},"
				+ "{\"id\":\"pushRegister\",\"items\":{\"name\":\"coins\",\"amount\":20}},"
				+ "{\"id\":\"daily\",\"items\":{\"name\":\"coins\",\"amount\":5}}]").commit();
		Main main = StartGameTest.startGame();
		// Polls for up to 10 s until the limit store holds an age entry, before any purchase is
		// tried.
		assertTrue(StartGameTest.idleUntil(10000, () -> LimitUtils.getInstance().getSP().contains("age")));

		VcaManager vca = new VcaManager(main);
		vca.setEventBus(main.getEventBus());
		vca.setStoreInventory(new StoreInventory(main, 1024));
		// Properties are set first, then afterPropertiesSet, then setup, as the manager is wired
		// here.
		vca.afterPropertiesSet();
		vca.setup();
		GoldCoinsPurchaseHelper goldCoins = new GoldCoinsPurchaseHelper(main, main.getEventBus(),
				main.getPurchaseManager(), vca, main.getIapPackManager());
		List<VcaBalanceChangeEvent> changes = new ArrayList<>();
		// Registered after setup, so only changes from the purchase onward are recorded.
		main.getEventBus().addListener(-400, (id, data) -> changes.add((VcaBalanceChangeEvent) data));

		Player.realNameVerified(20, "");
		// Set before buy, using the stack's full id, so the payment made for this buy is the one
		// that succeeds.
		StorePay.payNextForTest(GoldCoinsPack.STACK.getFullId(main));
		goldCoins.buy(GoldCoinsPack.STACK);
		// The purchase completes asynchronously, so the balance is polled rather than read at
		// once.
		assertTrue(StartGameTest.idleUntil(10000, () -> vca.getAccount().getBalance() == 100));
		assertEquals(100, vca.getAccount().getTotalPurchased());
		// Exactly one change event, from 0 to 100, for the whole purchase.
		assertEquals(1, changes.size());
		assertEquals(0, changes.get(0).getOldBalance());
		assertEquals(100, changes.get(0).getNewBalance());

		// the player subscribes to push notifications, twice
		main.getEventBus().fireEvent(-150, true);
		main.getEventBus().fireEvent(-150, true);
		// 100 + 20 = 120, not 140: the second push event adds nothing.
		assertEquals(120, vca.getAccount().getBalance());

		// the daily reward: the first check only starts the clock, one 18 h later pays
		goldCoins.checkAndGiveDailyGoldCoinsReward();
		assertEquals(120, vca.getAccount().getBalance());
		// Moves the stored time back 19 hours, past the 18 hours the daily check needs, so the
		// next check pays 120 + 5 = 125.
		prefs.edit().putLong("lastDailyGcRewardMs", System.currentTimeMillis() - 19 * 3600 * 1000L).commit();
		goldCoins.checkAndGiveDailyGoldCoinsReward();
		assertEquals(125, vca.getAccount().getBalance());
		// Neither reward counts toward the purchased total.
		assertEquals(100, vca.getAccount().getTotalPurchased());
	}
}
