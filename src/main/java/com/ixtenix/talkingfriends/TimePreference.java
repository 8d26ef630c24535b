package com.ixtenix.talkingfriends;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Preference holding a time of day, picked in a dialog. The value is stored as a long in
 * milliseconds; only its hour and minute are meant to be read.
 */
public class TimePreference extends DialogPreference {

	/**
	 * Hour of day used when nothing has been picked yet.
	 */
	private static final int DEFAULT_HOUR = 19;
	private static final int DEFAULT_MINUTE = 0;

	/**
	 * Starts as today at the default time and keeps that until onSetInitialValue reads the stored
	 * value.
	 */
	private final Calendar calendar = getDefaultTime();
	private TimePicker picker;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	/**
	 * @return today at the default reminder time
	 */
	public static Calendar getDefaultTime() {
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.HOUR_OF_DAY, DEFAULT_HOUR);
		calendar.set(Calendar.MINUTE, DEFAULT_MINUTE);
		// Seconds and milliseconds are zeroed, so only the hour and minute of a pick change the
		// stored value.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	@Override
	protected View onCreateDialogView() {
		picker = new TimePicker(getContext());
		picker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
		return picker;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// A cancelled dialog leaves the calendar untouched, so the picker always opens at the last
		// stored time.
		picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (!positiveResult) {
			return;
		}
		// The date stays the one of the stored value or of creation; only the hour and minute
		// change.
		calendar.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
		calendar.set(Calendar.MINUTE, picker.getCurrentMinute());
		// Listeners may refuse the change; the shown summary follows only a stored value.
		if (callChangeListener(calendar.getTimeInMillis())) {
			persistLong(calendar.getTimeInMillis());
			notifyChanged();
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// No XML default is read; onSetInitialValue falls back to getDefaultTime instead.
		return null;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// restoreValue and defaultValue are ignored: the stored value is read, or today at 19:00
		// when none is stored.
		calendar.setTimeInMillis(getPersistedLong(getDefaultTime().getTimeInMillis()));
	}

	/**
	 * @return the picked time in the user's time format
	 */
	@Override
	public CharSequence getSummary() {
		return DateFormat.getTimeFormat(getContext()).format(calendar.getTime());
	}
}
