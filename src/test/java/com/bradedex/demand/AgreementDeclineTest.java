package com.bradedex.demand;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bradedex.privacy.agreement.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The player declines the privacy agreement at the launcher: nothing is stored and the game does
 * not open.
 */
@RunWith(RobolectricTestRunner.class)
public class AgreementDeclineTest {

	@Test
	public void declinedAgreementStoresNothingAndOpensNoGame() throws Exception {
		// setup() takes the activity through create, start and resume, so the agreement is on
		// screen.
		FirstActivity first = Robolectric.buildActivity(FirstActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();

		// a decline counts 1.5 s after the screen is shown
		Thread.sleep(1600);
		// The 1600 ms sleep leaves 100 ms over the 1.5 s before this click.
		first.findViewById(R.id.jk_agreement_refused_to).performClick();
		// Runs the work the click posted, so finishing and any start happen before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(first.isFinishing());
		assertNull("no game", shadowOf(first).getNextStartedActivity());
		// The agreement's views are taken off the screen, so the lookup finds nothing.
		assertNull("the agreement is gone", first.findViewById(R.id.jk_agreement_accept));
		// nothing remembered: the next start asks again
		FirstActivity again = Robolectric.buildActivity(FirstActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		assertNotNull(again.findViewById(R.id.jk_agreement_accept));
		assertFalse(again.isFinishing());
	}
}
