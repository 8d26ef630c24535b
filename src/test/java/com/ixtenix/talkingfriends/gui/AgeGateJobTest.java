package com.ixtenix.talkingfriends.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateDialog;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.Player;
import com.ixtenix.talkingginger.StartGameTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * The age gate as the game asks it: back on the main scene (here from the toothbrush timer) with
 * the window focused, the player is asked the year of birth; the answer is stored and the dialog
 * closes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AgeGateJobTest {

	@Test
	public void backOnTheMainSceneThePlayerAnswersTheAgeGateAndTheAnswerIsStored() throws Exception {
		Main main = Player.startGame().main;
		// the system gives the game's window the focus, as on a device
		main.onWindowFocusChanged(true);

		// toothbushTimer is the layout's id as spelled.
		Player.tap(main.findViewById(R.id.toothbushTimer));
		assertTrue("the toothbrush timer shows",
				StartGameTest.idleUntil(10000, () -> main.findViewById(R.id.toothbrush_timer_close_button).isShown()));
		// Closing the timer brings the player back to the main scene, where the age gate is asked.
		Player.tap(main.findViewById(R.id.toothbrush_timer_close_button));

		assertTrue("the age gate shows", StartGameTest.idleUntil(15000,
				() -> ShadowDialog.getLatestDialog() instanceof AgeGateDialog && ShadowDialog.getLatestDialog().isShowing()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.sharingAgeScreeningPicker);
		// Turning the wheel needs its values already set when the dialog shows.
		assertNotNull("the year wheel is ready as the dialog shows", picker.getDisplayedValues());
		// Twenty years ago is well past the 13-year bound, so the gate passes.
		int year = Calendar.getInstance().get(Calendar.YEAR) - 20;
		Player.turnTo(picker, "" + year);
		Player.tap(dialog.findViewById(R.id.sharingAgeScreeningButtonOk));

		assertTrue("the dialog closes", StartGameTest.idleUntil(10000, () -> !dialog.isShowing()));
		assertEquals(AgeGateState.AGE_GATE_PASSED, AgeGateInfo.getAgeGateState(main));
		// The picked year itself is stored, not only the pass.
		assertEquals(year, new AgeGateInfo(main).getAgeGateYearOfBirth());
	}
}
