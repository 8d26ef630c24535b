/*
 * Drives the info screen from the main scene. The Info button puts an InfoWebView into the
 * soft-view placeholder and hides the game surface. How to play loads a bundled about page, and
 * back removes the view and shows the surface again. The loop then reopens the screen for each
 * legal link and waits for the web view to load the matching page. Back closes the screen each
 * time, so every pass starts from the main scene.
 */
package com.ixtenix.talkingfriends.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.gui.view.infowebview.InfoWebView;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.Player;
import com.ixtenix.talkingginger.StartGameTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The info screen from the main scene: the Info button opens it, How to play shows its page, back
 * closes it; the legal links in its text (copyright, licence, privacy) open their pages in it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoScreenJobTest {

	@Test
	public void infoButtonOpensTheInfoScreenItsHowToPlayPageAndBackClosesIt() throws Exception {
		Main main = Player.startGame().main;
		// The info screen is added to this placeholder, so its child count tells whether the
		// screen is open.
		ViewGroup placeholder = main.getSoftViewPlaceholder();

		Player.tap(main.findViewById(R.id.buttonInfo));
		assertTrue("the info screen shows", StartGameTest.idleUntil(10000, () -> placeholder.getChildCount() == 1
				&& placeholder.getChildAt(0) instanceof InfoWebView && placeholder.getChildAt(0).isShown()));
		// The game surface is hidden while the info screen covers it.
		assertEquals(View.GONE, TalkingFriendsApplication.getSurface().getVisibility());

		Player.tap(main.findViewById(R.id.infoWebButtonHowToPlay));
		assertTrue("its page shows", StartGameTest.idleUntil(10000, () -> {
			View page = main.findViewById(R.id.infoWebHeaderTitle);
			return page != null && page.isShown();
		}));
		assertEquals(main.getString(R.string.info_web_button_how_to_play),
				((TextView) main.findViewById(R.id.infoWebHeaderTitle)).getText().toString());
		WebView web = (WebView) main.findViewById(R.id.infoWebWebView);
		// Accepts about.html or a variant with a lowercase suffix such as about-de.html.
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl()
				.matches("file:///android_asset/info/about(-[a-z]+)?\\.html"));

		main.onBackPressed();
		assertTrue("back closes it", StartGameTest.idleUntil(10000, () -> placeholder.getChildCount() == 0));
		// Closing the screen makes the surface visible again.
		assertEquals(View.VISIBLE, TalkingFriendsApplication.getSurface().getVisibility());

		// the legal links in its text open their pages in it
		int[] links = {R.id.infoWebLinkLink, R.id.infoWebLinkEulaAndContact, R.id.infoWebLinkPrivacyPolicy};
		// Each page is matched by suffix to the link at the same index.
		String[] pages = {"/thirdparty.htm", "/eula.html", "/privacy.html"};
		for (int i = 0; i < links.length; i++) {
			// Reopened on each pass, because the back press at the end of the previous pass closed
			// the screen.
			Player.tap(main.findViewById(R.id.buttonInfo));
			// Copied into locals so the lambdas below can capture them.
			int link = links[i];
			assertTrue(StartGameTest.idleUntil(10000, () -> main.findViewById(link) != null && main.findViewById(link).isShown()));
			Player.tap(main.findViewById(link));
			String page = pages[i];
			assertTrue(page + " opens", StartGameTest.idleUntil(10000, () -> {
				WebView shown = (WebView) main.findViewById(R.id.infoWebWebView);
				// String.valueOf turns a missing URL into "null", which ends with no page name, so
				// the wait goes on instead of failing on null.
				return shown != null && shown.isShown() && String.valueOf(shadowOf(shown).getLastLoadedUrl()).endsWith(page);
			}));
			main.onBackPressed();
			// Waits for the screen to close so the next tap on Info opens it afresh.
			assertTrue(StartGameTest.idleUntil(10000, () -> placeholder.getChildCount() == 0));
		}
	}
}
