/*
 * Answers the age gate dialog through its year wheel and OK button. It shows that a birth year 13
 * years back passes and 12 years back fails, and that AgeGateInfo stores the state and the year.
 * Each answer opens a new dialog, waits for layout, turns the wheel and taps OK. The result
 * arrives through the dialog's result listener.
 */
package com.ixtenix.talkingfriends.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;

import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.TalkingFriendsApplicationSettings;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateDialog;
import com.ixtenix.talkingginger.Player;
import com.ixtenix.talkingginger.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;

/** The age gate decides on the year the player picks: 13 years ago passes, 12 fails; the answer is stored. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AgeGateTest {

	private Activity activity;

	@Test
	public void bornThirteenYearsAgoPassesTwelveFailsAndTheAnswerIsStored() {
		// the settings the game's activity gives the application when it starts
		TalkingFriendsApplication.init(new TalkingFriendsApplicationSettings(new AppSettings()));
		// The activity gives each dialog its context and is the context AgeGateInfo reads the
		// stored answer from.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		int year = Calendar.getInstance().get(Calendar.YEAR);

		assertEquals(AgeGateState.AGE_GATE_PASSED, answer(year - 13));
		assertEquals(AgeGateState.AGE_GATE_PASSED, AgeGateInfo.getAgeGateState(activity));
		assertEquals(year - 13, new AgeGateInfo(activity).getAgeGateYearOfBirth());

		// A year too recent stores FAILED and replaces the earlier PASSED answer.
		assertEquals(AgeGateState.AGE_GATE_FAILED, answer(year - 12));
		assertEquals(AgeGateState.AGE_GATE_FAILED, AgeGateInfo.getAgeGateState(activity));
	}

	/** Shows the age gate, turns the wheel to the year and taps OK. */
	private AgeGateState answer(int yearOfBirth) {
		AgeGateDialog dialog = new AgeGateDialog(activity);
		// A one-element array lets the listener lambda hand the state back, since a lambda cannot
		// assign a local variable.
		AgeGateState[] result = new AgeGateState[1];
		dialog.setOnResultListener((state, resultDialog) -> result[0] = state);
		dialog.show();
		// Without this idle, the wheel and button are not laid out when the checks below run.
		shadowOf(Looper.getMainLooper()).idle(); // the dialog lays out
		NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.sharingAgeScreeningPicker);
		Button ok = (Button) dialog.findViewById(R.id.sharingAgeScreeningButtonOk);
		// The wheel starts on the "--" entry, meaning no year is chosen.
		assertEquals("--", picker.getDisplayedValues()[picker.getValue()]);
		assertFalse("no year chosen yet", ok.isEnabled());

		Player.turnTo(picker, "" + yearOfBirth);
		assertTrue(ok.isEnabled());
		Player.tap(ok);
		// The click's handling is posted to the main looper, so the listener only runs on this
		// idle.
		shadowOf(Looper.getMainLooper()).idle(); // the click is posted
		// Dismissing keeps a dialog from staying open when the next call shows another.
		dialog.dismiss();
		// Stays null if the listener never ran.
		return result[0];
	}
}
