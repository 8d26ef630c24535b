/*
 * Builds a ProgressPuzzleViewHelper over an activity that is never created, with a stub for the
 * buying side, and drives unlockNextPuzzlePiece. Statuses are read back from the list the helper
 * returned once, so that list must reflect later unlocks. A loop unlocks until the second puzzle
 * leaves STARTED, checking each step's gain and the running unlock count. A second helper over the
 * same activity then reads the stored progress. The stub's unlockItems count is one after the
 * first puzzle completes and two after the second.
 */
package com.ixtenix.talkingfriends.view.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RelativeLayout;

import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.TalkingFriendsApplicationSettings;
import com.ixtenix.talkingfriends.view.puzzle.progress.ProgressPuzzleViewHelper;
import com.ixtenix.talkingfriends.view.puzzle.progress.model.ProgressPuzzleStatus;
import com.ixtenix.talkingfriends.view.puzzle.progress.model.ProgressPuzzleStatus.UnlockStatus;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;
import java.util.LinkedList;

/**
 * Unlocking puzzle pieces: the starter puzzle needs one more piece; after it, each unlock opens 1 to
 * 3 pieces of the next puzzle, which stays started until all 9 are open, and the progress is stored.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleUnlockTest {

	/**
	 * Raised only by the stub's unlockItems, so it counts how often the helper reports changed
	 * pieces.
	 */
	private int unlockItemsCalls;

	@Test
	public void eachUnlockOpensOneToThreePiecesAndAFullPuzzleStartsTheNext() throws Exception {
		// The application is set up before the activity is registered and the helper is built.
		TalkingFriendsApplication.init(new TalkingFriendsApplicationSettings(new AppSettings()));
		// the game's activity, not started, with what the helper takes from it
		Main main = Robolectric.buildActivity(Main.class).get();
		TalkingFriendsApplication.setMainActivity(main);
		// getDeclaredMethod finds only methods declared in MainProxy itself, and setAccessible is
		// needed because the setter is not public.
		Method placeholder = MainProxy.class.getDeclaredMethod("setSoftViewPlaceholder", android.view.ViewGroup.class);
		placeholder.setAccessible(true);
		// A bare layout stands in for the placeholder the helper reads from the activity.
		placeholder.invoke(main, new RelativeLayout(main));
		ProgressPuzzleViewHelper helper = new ProgressPuzzleViewHelper(main, new Buy());

		LinkedList<ProgressPuzzleStatus> puzzles = helper.getPuzzlesStatus();
		assertTrue(puzzles.size() > 2);
		assertEquals(UnlockStatus.STARTED, puzzles.get(0).getUnlockStatus());
		// The starter puzzle begins with 8 of its 9 pieces, so one unlock completes it.
		assertEquals(8, helper.numOfUnlockedPuzzlePieces(puzzles.get(0)));
		assertEquals(UnlockStatus.LOCKED, puzzles.get(1).getUnlockStatus());

		helper.unlockNextPuzzlePiece();
		assertEquals(UnlockStatus.UNLOCKED, puzzles.get(0).getUnlockStatus());
		assertEquals(UnlockStatus.STARTED, puzzles.get(1).getUnlockStatus());
		// One report for the single unlock that completed the starter puzzle.
		assertEquals(1, unlockItemsCalls);

		int open = 0;
		// The count starts at 2 because the first unlock already counted. The loop ends when
		// puzzle 1 turns UNLOCKED; gains of 2, 3, 2 and 2 would give 2, 5, 7 and 9 pieces at
		// counts 2 to 5.
		for (int unlocks = 2; puzzles.get(1).getUnlockStatus() == UnlockStatus.STARTED; unlocks++) {
			helper.unlockNextPuzzlePiece();
			int now = helper.numOfUnlockedPuzzlePieces(puzzles.get(1));
			// Each unlock must add 1 to 3 pieces; the message shows the before and after counts.
			assertTrue(open + " then " + now, now - open >= 1 && now - open <= 3);
			open = now;
			assertEquals(unlocks, helper.getNumOfPuzzleUnlocks());
			// The puzzle stays STARTED until exactly 9 pieces are open.
			assertEquals(open == 9 ? UnlockStatus.UNLOCKED : UnlockStatus.STARTED, puzzles.get(1).getUnlockStatus());
		}
		// Completing the second puzzle starts the third.
		assertEquals(UnlockStatus.STARTED, puzzles.get(2).getUnlockStatus());
		assertEquals(2, unlockItemsCalls);

		// stored: a new start reads the same progress
		ProgressPuzzleViewHelper again = new ProgressPuzzleViewHelper(main, new Buy());
		assertEquals(helper.getNumOfPuzzleUnlocks(), again.getNumOfPuzzleUnlocks());
		// 18 is 9 pieces in each of the two complete puzzles, so the started third puzzle has none
		// yet.
		assertEquals(18, again.numOfAllUnlockedPuzzlePieces());
		assertEquals(UnlockStatus.STARTED, again.getPuzzlesStatus().get(2).getUnlockStatus());
	}

	/** The game's side: no purchases; counts the calls that tell it pieces changed. */
	private class Buy implements ProgressPuzzleViewHelper.BuyInterface {
		public int getUnlockedPiecePrice() {
			// Each piece is priced at 1.
			return 1;
		}

		public boolean unlock(int level) {
			// Buying always fails here, so pieces open only through unlockNextPuzzlePiece.
			return false;
		}

		public boolean unlockAll(boolean showMessages) {
			return false;
		}

		public boolean isUnlimited() {
			return false;
		}

		public boolean hasBoughtUnlock() {
			return false;
		}

		public void unlockItems(boolean isHasBoughtUnlock) {
			// The only stub method with an effect; the test compares this count after each
			// completed puzzle.
			unlockItemsCalls++;
		}

		public void openPurchaseScreen(ProgressPuzzleStatus puzzle) {
		}

		public int getBalance() {
			return 0;
		}
	}
}
