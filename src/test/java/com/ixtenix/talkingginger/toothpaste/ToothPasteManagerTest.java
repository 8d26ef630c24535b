package com.ixtenix.talkingginger.toothpaste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Pair;

import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingginger.toothpaste.db.ToothPasteSaveStateHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The toothpaste count: a bought pack adds its tubes, a brushing uses one, every change is
 * announced, and the next start reads the same count from the database.
 */
@RunWith(RobolectricTestRunner.class)
public class ToothPasteManagerTest {

	@Test
	public void purchaseAddsBrushingUsesOneAndTheCountIsStored() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<ToothPasteNumberChangeEvent> changes = new ArrayList<>();
		EventBus.getInstance().addListener(1, (id, data) -> changes.add((ToothPasteNumberChangeEvent) data));

		ToothPasteManager toothPaste = new ToothPasteManager(app);
		toothPaste.purchasedToothPaste(ToothPastePack.SMALL.getId(), null, null, 10);
		// what a finished brushing does
		toothPaste.consumedToothPaste(-1, true);
		// A fresh install starts at 0: 10 bought, 1 used.
		assertEquals(9, toothPaste.getNumber());
		// One event for the purchase, one for the brushing.
		assertEquals(2, changes.size());
		assertEquals(9, changes.get(1).getNumber());
		assertEquals(10, changes.get(1).getOldNumber());

		// the saves run in the background, in order
		long end = System.currentTimeMillis() + 10000;
		// A new manager reads the database, so this polls for up to 10 s until the background
		// saves have landed.
		while (new ToothPasteManager(app).getNumber() != 9 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		Pair<ToothPasteState, Boolean> stored = new ToothPasteSaveStateHelper(app).loadState(true);
		assertEquals(9, stored.first.getNumber());
		// The purchased total stays at 10; using a tube does not lower it.
		assertEquals(10, stored.first.getTotalPurchased());
		assertTrue("the stored state passes its hash check", stored.second);
	}
}
