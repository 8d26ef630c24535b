package com.bradedex.demand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bradedex.privacy.agreement.R;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.StartGameTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The player accepts the privacy agreement and the game opens; the answer is remembered, so the
 * next start goes straight to the game.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AgreementAcceptTest {

	@Test
	public void acceptedAgreementOpensTheGameAndIsNotAskedAgain() throws Exception {
		Main main = StartGameTest.startGame();
		assertTrue(main.getSharedPreferences("PrivacyAgreement", 0).getBoolean("agreementAccepted", false));

		FirstActivity again = Robolectric.buildActivity(FirstActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("no agreement shown", again.findViewById(R.id.jk_agreement_accept));
		assertEquals(Main.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}
}
