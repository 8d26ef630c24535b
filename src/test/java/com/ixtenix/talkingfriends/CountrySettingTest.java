package com.ixtenix.talkingfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixtenix.funnetworks.util.CountryManager;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.Player;
import com.ixtenix.talkingginger.StartGameTest;
import com.ixtenix.talkingginger.activity.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The player opens the settings from the info view and chooses a country: the choice is stored as the
 * player's country and shown (CommonPreferences' country preference).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CountrySettingTest {

	@Test
	public void countryChosenInTheSettingsIsStoredAndShown() throws Exception {
		Main main = StartGameTest.startGame();
		assertTrue(StartGameTest.idleUntil(15000, () -> !main.isSplashShown.get() && !main.isAppSoftPaused()));

		Player.tap(main.findViewById(R.id.buttonInfo));
		View moreSettings = main.findViewById(R.id.infoWebButtonMoreSettings);
		assertTrue("the info view shows", StartGameTest.idleUntil(5000, () -> moreSettings != null && moreSettings.isShown()
				&& moreSettings.isEnabled()));
		Player.tap(moreSettings);
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());

		Preferences preferences = Robolectric.buildActivity(Preferences.class, settings).setup().get();
		ListPreference country = (ListPreference) preferences.findPreference(CommonPreferences.COUNTRY);
		ListView list = preferences.getListView();
		ListAdapter adapter = list.getAdapter();
		int row = 0;
		while (adapter.getItem(row) != country) {
			row++;
		}
		list.performItemClick(adapter.getView(row, null, list), row, adapter.getItemId(row));

		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("the choices are on screen", StartGameTest.idleUntil(5000,
				() -> choices.getWindow().getDecorView().isAttachedToWindow()));
		int chosen = 2;
		choices.getListView().performItemClick(null, chosen, chosen);
		assertTrue(StartGameTest.idleUntil(5000, () -> !choices.isShowing()));

		String[] codes = CountryManager.getCountryCodes(main);
		String[] names = CountryManager.getCountryNames(main);
		assertEquals(codes[chosen], CountryManager.getCountryCode(main));
		assertEquals(names[chosen], country.getSummary().toString());
	}
}
