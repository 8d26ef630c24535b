/*
 * Takes the game offline, taps the grid button, and waits for the no-internet dialog. It checks
 * that the game is soft-paused and the StateManager blocked while the dialog shows, and that OK
 * undoes both. A second tap must open a fresh dialog, which shows the dialog is not still counted
 * as shown.
 */
package com.ixtenix.talkingfriends;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.ixtenix.gamelogic.StateManager;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.Player;
import com.ixtenix.talkingginger.StartGameTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Offline, the player taps the grid button: the no-internet dialog (-8) opens over the soft-paused game;
 * OK closes it and the game runs again (CommonDialogManager open, answer and cancel).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoInternetDialogTest {

	@Test
	public void gridButtonOfflineOpensTheDialogAndOkResumesTheGame() throws Exception {
		Main main = StartGameTest.startGame();
		// Waits until the splash is gone, the game is not paused and no dialog is showing, so the
		// next dialog found is the one the tap opens.
		assertTrue(StartGameTest.idleUntil(15000, () -> !main.isSplashShown.get() && !main.isAppSoftPaused()
				&& (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing())));
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the connectivity manager reports that the device is
		// offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		Player.tap(main.findViewById(com.ixtenix.TalkingGinger.mi.R.id.gridButtonLayout));
		assertTrue(StartGameTest.idleUntil(10000, () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog soft-pauses the game and blocks the state machine, so fired actions are
		// dropped while it is open.
		assertTrue("the game waits behind the dialog", main.isAppSoftPaused());
		assertTrue(StateManager.getInstance().isBlocked());

		// Finds the dialog's button by its OK label and clicks it.
		Player.button(dialog.getWindow().getDecorView(), main.getString(android.R.string.ok)).performClick();
		assertTrue(StartGameTest.idleUntil(10000, () -> !dialog.isShowing() && !main.isAppSoftPaused()));
		assertFalse(StateManager.getInstance().isBlocked());

		// The dialog is no longer counted as shown: the next tap opens it again.
		Player.tap(main.findViewById(com.ixtenix.TalkingGinger.mi.R.id.gridButtonLayout));
		// Compares against the first dialog by identity, so only a newly opened dialog passes.
		assertTrue(StartGameTest.idleUntil(10000, () -> ShadowDialog.getLatestDialog() != dialog
				&& ShadowDialog.getLatestDialog().isShowing()));
	}
}
