package com.ixtenix.talkingginger.gamelogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.ixtenix.talkingginger.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserProgressTest {

	/**
	 * Each task's percentage is its kept time over its minimum (5 s shower and dryer, 8 s brushing);
	 * progress is done with all three at 100 and the toilet round won, and a reset starts over.
	 */
	@Test
	public void percentagesOfTheKeptTimesAndDoneOnlyWithAllFourTasks() {
		Main main = Robolectric.buildActivity(Main.class).get();
		SharedPreferences stored = main.getSharedPreferences("userProgress", 0);
		stored.edit().putLong("totalShoweringTimeMs", 2500).putLong("totalDryingTimeMs", 6000)
				.putLong("totalTeethBrushing", 7999).putBoolean("toiletPaperDone", true).commit();

		UserProgress progress = new UserProgress(main);
		// 2500 of the 5000 ms minimum is 50.
		assertEquals(50, progress.getShoweringProgress());
		// 6000 over 5000 is 120: the percentage is not capped at 100.
		assertEquals(120, progress.getDryingProgress());
		// 7999 of 8000 is 99.98, cut down to 99, so one ms short is not enough.
		assertEquals(99, progress.getTeethBrushingProgress());
		assertFalse(progress.isEnoughShowering());
		assertTrue(progress.isEnoughDrying());
		// The toilet round is won but two tasks are short, so progress is not done.
		assertFalse(progress.isProgressDone());

		stored.edit().putLong("totalShoweringTimeMs", 5000).putLong("totalTeethBrushing", 8000).commit();
		progress = new UserProgress(main);
		assertTrue(progress.isProgressDone());
		// With every time enough, the toilet round alone decides.
		progress.setToiletPaperDone(false);
		assertFalse(progress.isProgressDone());

		progress.resetUserProgress();
		// Read afresh to show that the reset cleared the stored values.
		progress = new UserProgress(main);
		assertEquals(0, progress.getDryingProgress());
		assertFalse(progress.isToiletPaperDone());
	}
}
