package com.ixtenix.talkingfriends.bradedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Process;
import android.widget.TextView;

import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.Player;
import com.ixtenix.talkingginger.StartGameTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/**
 * From the launcher: a player verified as 15 whose play time for today is used up gets the
 * anti-addiction dialog from the game's once-a-minute check, and its only button ends the game.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTimeLimitTest {

	@Test
	public void minorOverTodaysPlayTimeIsStopped() throws Exception {
		Main main = StartGameTest.startGame();
		// Waits until the limits have stored an age before the server's answer is given.
		assertTrue(StartGameTest.idleUntil(10000, () -> LimitUtils.getInstance().getSP().contains("age")));

		// the real-name server: verified, 15, no play time left today
		Player.realNameVerified(15, ",\"remaining_second_1\":0,\"remaining_second_2\":0");
		// Ninety seconds covers the once-a-minute check with margin.
		assertTrue("the check runs within a minute", StartGameTest.idleUntil(90000,
				() -> ShadowDialog.getLatestDialog() instanceof NewDialogUI && ShadowDialog.getLatestDialog().isShowing()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("防沉迷提示", NewDialogUI.mTitle);
		assertEquals("按国家规定，当天游戏时长已达到上限，请明天再继续游戏。",
				((TextView) dialog.findViewById(NewDialogUI.IdsCons.tv_content)).getText().toString());

		// the dialog cannot be dismissed; its button ends the game
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		TextView button = dialog.findViewById(NewDialogUI.IdsCons.single);
		assertEquals("知道了", button.getText().toString());
		button.performClick();
		assertTrue(main.isFinishing());
		// The button also kills the process, which ShadowProcess records.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
