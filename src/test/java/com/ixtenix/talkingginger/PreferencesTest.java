package com.ixtenix.talkingginger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixtenix.funnetworks.util.CountryManager;
import com.ixtenix.gamelogic.StateManager;
import com.ixtenix.talkingfriends.CommonPreferences;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingginger.activity.Preferences;
import com.ixtenix.talkingginger.gamelogic.MainState;
import com.ixtenix.talkingginger.toothpaste.ToothPastePack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The settings screen, from the info screen's settings button: the daily reminder switched on sets
 * its alarm at the default time, the country chosen is stored as the player's and shown, and the
 * timer set to 30 seconds makes the toothbrush timer run out after 30 seconds, when Ginger spits and
 * is back on the main scene. Superstar mode, ticked there on an earlier start, is on at the start.
 * The shop, seen before the reminder was set, then offers its other free pack alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferencesTest {

	@Test
	public void theReminderSwitchSetsTheAlarmAndTheTimerLengthIsUsed() throws Exception {
		// superstar mode, ticked on an earlier start, holds
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(CommonPreferences.SUPERSTAR_MODE, true).commit();
		// the grid gives toothpaste for a like and for the reminder, the shop's two free packs
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
				.putString("iapuPacks", "[{\"id\":\"fbLike\",\"items\":[{\"name\":\"toothpaste\",\"amount\":5}]},"
						+ "{\"id\":\"dailyReminder\",\"items\":[{\"name\":\"toothpaste\",\"amount\":3}]}]")
				.putString("fblIAP", "https://example.com/like").commit();
		Player player = Player.startGame();
		Main main = player.main;
		assertTrue(TalkingFriendsApplication.isSuperStarMode());
		// The shop is seen once before the reminder is set. The two rows here, against one row
		// later, show that setting the reminder takes its pack away.
		player.tap(com.ixtenix.TalkingGinger.mi.R.id.toothPasteBuy);
		assertTrue("the shop offers both", StartGameTest.idleUntil(15000, () -> shows(main, 2)));
		player.tap(com.ixtenix.TalkingGinger.mi.R.id.wardrobeHeaderButtonClose);
		// Every later tap waits until the game is no longer soft-paused and is back on its base
		// scene.
		assertTrue(StartGameTest.idleUntil(15000, () -> !main.isAppSoftPaused()
				&& main.getSceneManager().getBaseScene().isEntered()));

		player.tap(com.ixtenix.talkingfriends.R.id.buttonInfo);
		assertTrue(StartGameTest.idleUntil(10000,
				() -> main.findViewById(com.ixtenix.talkingfriends.R.id.infoWebButtonMoreSettings) != null
						&& main.findViewById(com.ixtenix.talkingfriends.R.id.infoWebButtonMoreSettings).isShown()));
		player.tap(com.ixtenix.talkingfriends.R.id.infoWebButtonMoreSettings);
		ActivityController<Preferences> screen = player.cover(Preferences.class);
		ListView settings = screen.get().getListView();

		// Switching the reminder on schedules its alarm at once, so the alarm is read straight
		// after the click.
		click(settings, "dailyReminder");
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertNotNull("the reminder's alarm is set", alarm);
		Calendar at = new GregorianCalendar();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		// 19 is the reminder's default hour, read in the calendar's default time zone.
		assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		assertTrue("the player is told when", ShadowToast.getTextOfLatestToast()
				.contains(DateFormat.getTimeFormat(main).format(new Date(alarm.getTriggerAtMs()))));

		click(settings, "brushTimerInterval");
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView lengths = choice.getListView();
		// Item 0 of the timer lengths is the 30 second choice, which is stored as the string "30".
		lengths.performItemClick(lengths.getChildAt(0), 0, lengths.getItemIdAtPosition(0));
		// the choice closes its dialog through a post on the dialog's window, which Robolectric's
		// dialog never runs: the test closes it as that post would
		choice.dismiss();
		// Lets the main looper run the choice's work, so it is written to the package's default
		// preferences file, "<package>_preferences".
		Player.runFor(300);
		SharedPreferences stored = main.getSharedPreferences(main.getPackageName() + "_preferences", 0);
		assertEquals("30", stored.getString("brushTimerInterval", null));

		// the country chosen is stored as the player's and shown
		click(settings, CommonPreferences.COUNTRY);
		AlertDialog countries = (AlertDialog) ShadowDialog.getLatestDialog();
		// The country list is clicked only once its dialog window is attached, so the click lands
		// on a list that is on screen.
		assertTrue("the choices are on screen", StartGameTest.idleUntil(10000,
				() -> countries.getWindow().getDecorView().isAttachedToWindow()));
		// Index 2 is read from both the code array and the name array, so the two arrays must stay
		// in the same order.
		int chosen = 2;
		countries.getListView().performItemClick(null, chosen, chosen);
		assertTrue(StartGameTest.idleUntil(10000, () -> !countries.isShowing()));
		assertEquals(CountryManager.getCountryCodes(main)[chosen], CountryManager.getCountryCode(main));
		assertEquals(CountryManager.getCountryNames(main)[chosen],
				screen.get().findPreference(CommonPreferences.COUNTRY).getSummary().toString());
		// The settings are finished, then uncovered, so the game activity comes back as it would
		// after leaving the settings.
		screen.get().finish();
		Player.uncover(screen);

		// back in the game, whose info screen closed when the settings opened: with the reminder
		// set, the shop offers the like alone
		assertTrue(StartGameTest.idleUntil(15000, () -> !main.isAppSoftPaused()
				&& main.getSceneManager().getBaseScene().isEntered()));
		player.tap(com.ixtenix.TalkingGinger.mi.R.id.toothPasteBuy);
		assertTrue(StartGameTest.idleUntil(15000, () -> shows(main, 1)));
		assertNotNull(Player.row((ListView) main.findViewById(com.ixtenix.TalkingGinger.mi.R.id.toothPasteBuyList),
				ToothPastePack.FACEBOOK_LIKE));
		player.tap(com.ixtenix.TalkingGinger.mi.R.id.wardrobeHeaderButtonClose);
		assertTrue(StartGameTest.idleUntil(15000, () -> !main.isAppSoftPaused()
				&& main.getSceneManager().getBaseScene().isEntered()));

		player.tap(com.ixtenix.TalkingGinger.mi.R.id.toothbushTimer);
		assertTrue("the game takes touches again", Player.draws("gingerToothbrushCloseUpD", 10000));
		// The time is taken on the wall clock, because idleUntil makes the looper's clock follow
		// the real one.
		long start = System.currentTimeMillis();
		assertTrue("the timer runs out and Ginger spits", Player.draws("gingerToothbrushCloseUpFinishD", 45000));
		long took = System.currentTimeMillis() - start;
		// 25000 leaves 5 s of slack under the 30 s chosen, since the close-up is first drawn some
		// time after the timer starts.
		assertTrue("after " + took + " ms", took > 25000);
		assertTrue(StartGameTest.idleUntil(10000, () -> StateManager.getInstance().getCurrentState() instanceof MainState));
	}

	/** Whether the toothpaste shop is on screen with that many rows. */
	private static boolean shows(Main main, int rows) {
		// The list is null until the shop's layout exists. getChildCount counts only laid-out
		// rows, so the row count matches only while every row fits on screen.
		ListView shop = (ListView) main.findViewById(com.ixtenix.TalkingGinger.mi.R.id.toothPasteBuyList);
		return shop != null && shop.isShown() && shop.getChildCount() == rows;
	}

	/** A tap on the setting's row. */
	private static void click(ListView settings, String key) {
		ListAdapter rows = settings.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
				// getChildAt takes an index among the laid-out rows, so the adapter position is
				// offset by the first visible position.
				settings.performItemClick(settings.getChildAt(i - settings.getFirstVisiblePosition()), i, rows.getItemId(i));
				return;
			}
		}
		// Fails the test when no row in the adapter holds a Preference with that key.
		throw new AssertionError("no setting " + key);
	}
}
