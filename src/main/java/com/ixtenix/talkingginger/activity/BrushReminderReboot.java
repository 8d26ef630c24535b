/*
 * Re-arms the daily reminder alarm when its broadcast arrives, reading the on/off flag and saved
 * time from shared preferences and passing just the hour and minute to Preferences.setAlarm.
 */
package com.ixtenix.talkingginger.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixtenix.talkingfriends.TimePreference;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class BrushReminderReboot extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {

        // Package name plus "_preferences" matches the default file name used by
        // PreferenceManager, so values saved as default preferences are read here.
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);

        boolean dailyReminder = sharedPreferences.getBoolean("dailyReminder", false);
        if (dailyReminder) {
            // Daily reminder is set
            Calendar calendar = new GregorianCalendar();
            // The stored value is a millisecond timestamp, falling back to TimePreference's
            // default; only its hour and minute in the local time zone are used, so the date part
            // has no effect.
            calendar.setTimeInMillis(sharedPreferences.getLong("dailyReminderTime", TimePreference.getDefaultTime()
                    .getTimeInMillis()));
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            Preferences.setAlarm(context, hour, minute, false);
        }

    }

}
