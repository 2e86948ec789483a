/*
 * A settings entry that edits a time of day through a 24-hour TimePicker dialog. onSetInitialValue
 * loads the stored string or writes the XML default. onBindDialogView splits the time at ':' into
 * the picker. onDialogClosed writes the picked hour and minute back, but only when the dialog was
 * confirmed and the change listener accepts the value.
 */
package com.rallenex.parabenslite.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * Picks the time of the daily check in a dialog and keeps it as the String "H:m", for example
 * "9:5" for 09:05.
 */
public class TimePreference extends DialogPreference {

	private TimePicker picker;
	/**
	 * Used as the fallback when a persisted value is restored but none is stored yet.
	 */
	private String time = "14:00";

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		picker = new TimePicker(getContext());
		picker.setIs24HourView(true);
		return picker;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		String[] parts = time.split(":");
		// The text must be hour and minute digits joined by ':'; "9:5" gives hour 9 and minute 5.
		picker.setCurrentHour(Integer.parseInt(parts[0]));
		picker.setCurrentMinute(Integer.parseInt(parts[1]));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			String value = picker.getCurrentHour() + ":" + picker.getCurrentMinute();
			// If a listener returns false, the old time stays in place and nothing is persisted.
			if (callChangeListener(value)) {
				time = value;
				persistString(value);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is read as a String, and onSetInitialValue receives it as defaultValue.
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		time = restorePersistedValue ? getPersistedString(time) : (String) defaultValue;
		if (!restorePersistedValue) {
			persistString(time);
		}
	}
}
