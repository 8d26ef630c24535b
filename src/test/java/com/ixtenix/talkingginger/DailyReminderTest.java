/*
 * Runs the shop's reminder flow through Player, then checks the kept setting, the toothpaste count
 * and the alarm AlarmManager holds. The alarm checks go through dailyAt, which reads Robolectric's
 * next scheduled alarm and asserts that it repeats daily, starts BrushReminder and fires at the
 * picked hour and minute. The alarm's saved intent is handed to the manifest's receivers to raise
 * the notification; after the alarm is cancelled, the boot broadcast must schedule an equal one
 * again.
 */
package com.ixtenix.talkingginger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.talkingginger.activity.BrushReminder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The daily brushing reminder taken in the toothpaste shop (dialog -20): the picked time is kept
 * and a daily alarm set, its toothpaste is given, the alarm brings the reminder notification, and
 * after a reboot the alarm is set again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DailyReminderTest {

	@Test
	public void theReminderSetInTheShopRemindsDailyAndSurvivesAReboot() throws Exception {
		// The grid is stored before the game starts, so the shop lists the reminder pack, the
		// single row the shop step waits for.
		Player.gridOffersReminderToothpaste(3);
		Player player = Player.startGame();
		Main main = player.main;
		player.setDailyReminderInShop(7, 30);

		// The package name plus "_preferences" is the default shared preferences file, where the
		// game keeps the setting.
		SharedPreferences settings = main.getSharedPreferences(main.getPackageName() + "_preferences", 0);
		assertTrue(settings.getBoolean("dailyReminder", false));
		// The toothpaste count must equal the amount the grid offered.
		assertEquals(3, main.getToothPasteManager().getNumber());
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = dailyAt(alarms, 7, 30);

		// the alarm goes off
		Player.deliver(shadowOf(alarm.operation).getSavedIntent());
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
		assertTrue(Arrays.asList(main.getResources().getStringArray(R.array.brush_reminder_messages))
				.contains(reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString()));

		// a reboot drops the alarms; the reminder sets its own again
		alarms.cancel(alarm.operation);
		// deliver builds and runs each receiver the manifest declares for the boot intent.
		Player.deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
		dailyAt(alarms, 7, 30);
	}

	private static ScheduledAlarm dailyAt(AlarmManager alarms, int hour, int minute) {
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertNotNull("an alarm is set", alarm);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		assertEquals(BrushReminder.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		Calendar at = new GregorianCalendar();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(minute, at.get(Calendar.MINUTE));
		// The trigger must lie ahead, so a picked time already past today falls on the next day.
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
		return alarm;
	}
}
