package com.ixtenix.talkingginger.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.talkingfriends.CommonPreferences;
import com.ixtenix.talkingfriends.TimePreference;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Settings screen of the game: the common settings plus the toothbrush timer length and the daily
 * brushing reminder, whose alarm follows the "dailyReminder" and "dailyReminderTime" values.
 */
public class Preferences extends CommonPreferences
{
    /**
     * These two keys are the only ones onSharedPreferenceChanged reacts to. They drive the
     * reminder alarm.
     */
    public static final String DAILY_REMINDER = "dailyReminder";
    public static final String DAILY_REMINDER_TIME = "dailyReminderTime";

    @Override
    protected void addPreferences() {
        super.addPreferences();
        addPreferencesFromResource(R.xml.ginger_preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is active only while this screen is shown, so a change made elsewhere does
        // not move the alarm.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        // Unregisters before super.onPause, mirroring the registration after super.onResume.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (!DAILY_REMINDER.equals(key) && !DAILY_REMINDER_TIME.equals(key)) {
            return;
        }

        // A missing key counts as off. Off always cancels, whatever time is stored.
        if (!sharedPreferences.getBoolean(DAILY_REMINDER, false)) {
            cancelAlarm(this);
            return;
        }

        Calendar time = new GregorianCalendar();
        // The stored value is in milliseconds and only its hour and minute are used. The default
        // time applies if none was ever saved.
        time.setTimeInMillis(sharedPreferences.getLong(DAILY_REMINDER_TIME,
                TimePreference.getDefaultTime().getTimeInMillis()));
        setAlarm(this, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true);
    }

    /**
     * Sets the daily brushing reminder: BrushReminder is broadcast every day at the given time,
     * first at its next occurrence. A reminder set earlier is replaced.
     *
     * @param showConfirmation whether a toast tells the user when the reminder comes
     */
    public static void setAlarm(Context context, int hour, int minute, boolean showConfirmation) {
        Calendar next = new GregorianCalendar();
        // Sets today's date to the given time, with seconds and milliseconds zeroed so it fires
        // exactly on the minute.
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // today's time has passed: the first reminder comes tomorrow
        if (!next.after(new GregorianCalendar())) {
            // The add rolls over month and year ends.
            next.add(Calendar.DAY_OF_MONTH, 1);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Because getReminderIntent always yields the same PendingIntent, this replaces any
        // earlier alarm instead of adding another.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                getReminderIntent(context));

        if (showConfirmation) {
            String text = context.getString(R.string.brush_reminder_set,
                    DateFormat.getTimeFormat(context).format(next.getTime()));
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Finds the alarm only because getReminderIntent builds the same intent with the same
        // request code 0.
        alarmManager.cancel(getReminderIntent(context));
    }

    private static PendingIntent getReminderIntent(Context context) {
        Intent intent = new Intent(context, BrushReminder.class);
        // Request code 0 and an unchanged intent make every call match one PendingIntent. Newer
        // Android releases require a mutability flag.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
