package com.ixtenix.talkingfriends.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.talkingfriends.view.puzzle.progress.view.ProgressPuzzlePieceView;
import com.ixtenix.talkingfriends.view.puzzle.progress.view.ProgressPuzzleView;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.Player;
import com.ixtenix.talkingginger.StartGameTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The puzzle from the main scene: the last of the four tasks done earns the first puzzle's last
 * piece and opens the puzzle; later the puzzle button shows it again with its pieces.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleJobTest {

	@Test
	public void finishingTheTasksUnlocksAPieceAndThePuzzleButtonShowsThePuzzle() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// saved by earlier sessions: drying, brushing and the toilet paper done, showering nearly
		app.getSharedPreferences("userProgress", Context.MODE_PRIVATE).edit().putLong("totalShoweringTimeMs", 4000)
				.putLong("totalDryingTimeMs", 5000).putLong("totalTeethBrushing", 8000)
				.putBoolean("toiletPaperDone", true).commit();
		// The progress is committed before the game starts, so the start reads three tasks done
		// and 4000 ms of showering.
		Main main = Player.startGame().main;
		ViewGroup placeholder = main.getSoftViewPlaceholder();

		// the player holds the shower button until showering is done, then lets go
		Player player = new Player(main);
		float[] shower = Player.at(main.findViewById(R.id.shower));
		player.down(shower);
		View showering = main.findViewById(R.id.showeringProgressBar);
		assertTrue("Ginger showers", StartGameTest.idleUntil(10000, () -> showering.getVisibility() == View.VISIBLE));
		// The progress bar shows as soon as showering begins; holding 1.5 s more past it brings
		// the stored 4000 ms to done, and only then does the finger lift.
		Player.runFor(1500);
		player.up(shower);

		assertTrue("the puzzle opens", StartGameTest.idleUntil(15000, () -> puzzleShown(placeholder)));
		// the first puzzle started with 8 of its 9 pieces: the earned one completes it and starts the next
		SharedPreferences puzzles = app.getSharedPreferences("prefs_puzzle", Context.MODE_PRIVATE);
		JSONArray status = new JSONArray(puzzles.getString("puzzlesProgress", null));
		JSONObject first = status.getJSONObject(0);
		assertEquals("UNLOCKED", first.getString("unlockStatus"));
		// Nine pieces in a 3 by 3 grid, row by row; all true means the earned piece was the ninth.
		assertEquals("[[true,true,true],[true,true,true],[true,true,true]]",
				first.getJSONArray("unlockedPieces").toString());
		assertEquals("STARTED", status.getJSONObject(1).getString("unlockStatus"));
		assertEquals("[[false,false,false],[false,false,false],[false,false,false]]",
				status.getJSONObject(1).getJSONArray("unlockedPieces").toString());
		// One completed puzzle counts as one unlock.
		assertEquals(1, puzzles.getInt("numberOfPuzzleUnlocks", 0));
		// and the tasks start over
		assertFalse(app.getSharedPreferences("userProgress", Context.MODE_PRIVATE).getBoolean("toiletPaperDone", true));

		main.onBackPressed();
		// Back removes the puzzle from the placeholder rather than hiding it, so the child count
		// drops to 0.
		assertTrue("back closes it", StartGameTest.idleUntil(10000, () -> placeholder.getChildCount() == 0));

		Player.tap(main.findViewById(R.id.puzzle));
		assertTrue("the puzzle button opens it", StartGameTest.idleUntil(10000, () -> puzzleShown(placeholder)));
		ProgressPuzzleView puzzleView = (ProgressPuzzleView) placeholder.getChildAt(0);
		// The button opens on the first puzzle, though it is complete and the second is the one
		// started.
		assertEquals(0, puzzleView.getCurrentlyShownPuzzleIndex());
		ProgressPuzzlePieceView picture = (ProgressPuzzlePieceView) puzzleView.getCurrentlyShownPuzzleView()
				.findViewById(R.id.puzzleImage);
		assertTrue("with the first puzzle's picture",
				StartGameTest.idleUntil(10000, () -> picture.isShown() && picture.getDrawable() != null));
		// Opening the puzzle again unlocks nothing: the count is still 1.
		assertEquals(1, puzzles.getInt("numberOfPuzzleUnlocks", 0));
	}

	/**
	 * isShown also needs every ancestor visible, so a puzzle added to a hidden placeholder does
	 * not count as shown.
	 */
	private static boolean puzzleShown(ViewGroup placeholder) {
		return placeholder.getChildCount() > 0 && placeholder.getChildAt(0) instanceof ProgressPuzzleView
				&& placeholder.getChildAt(0).isShown();
	}
}
