/*
 * Checks that the toilet round's score board, stored through Main, keeps only its best
 * MAX_SCORE_NUM times and that a reopened board reads back the same times.
 */
package com.ixtenix.talkingginger.toilet.scoreboard;

import static org.junit.Assert.assertEquals;

import com.ixtenix.talkingginger.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ScoreBoardTest {

	/** A full board (100 times) keeps the best: a new time pushes the slowest out. */
	@Test
	public void aFullBoardDropsTheSlowestTime() {
		Main main = Robolectric.buildActivity(Main.class).get();
		ScoreBoard board = new ScoreBoard(main);
		board.open();
		// Times from 1 s to 100 s, each slower than all before it, so each one lands at rank i,
		// the board's last place.
		for (int i = 1; i <= ScoreBoard.MAX_SCORE_NUM; i++) {
			assertEquals("each slower time is last", i, board.addScore(i * 1000L, new Date()));
		}

		// 3500 ms beats 4 s and every slower time, so it ranks 4th after 1, 2 and 3 s and pushes
		// 100 s off the full board.
		assertEquals("3.5 s is 4th", 4, board.addScore(3500, new Date()));

		assertEquals(ScoreBoard.MAX_SCORE_NUM, board.getScores().size());
		assertEquals(1000, board.getFirstScore().getScore());
		// The first of getScores() is the slowest time kept: 99 s, now that 100 s has been
		// dropped.
		assertEquals(99000, board.getScores().first().getScore());
		board.close();
		// A fresh board on the same Main reads back what close left stored.
		ScoreBoard stored = new ScoreBoard(main);
		assertEquals(ScoreBoard.MAX_SCORE_NUM, stored.getScores().size());
		assertEquals(1000, stored.getFirstScore().getScore());
		assertEquals(99000, stored.getScores().first().getScore());
	}
}
