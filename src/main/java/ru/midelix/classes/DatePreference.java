/*
 * A DialogPreference that edits a date kept as a year-month-day string joined by hyphens.
 * onSetInitialValue loads the persisted or default string and splits it into lastYear, lastMonth
 * and lastDate. onBindDialogView seeds the DatePicker from those fields, and onDialogClosed reads
 * the picker back and saves the result through setText. The summary is kept in its own field
 * rather than taken from the stored value.
 */
package ru.midelix.classes;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DatePreference extends DialogPreference {
	private int lastDate = 0;
	private int lastMonth = 0;
	private int lastYear= 0;
	private String dateval;
	private CharSequence mSummary;
	
	private DatePicker picker = null;

	/**
	 * Each part is parsed as an int after splitting on hyphens, so zero padding does not matter
	 * ("05" and "5" both give 5); a string without three numeric parts throws.
	 */
	static private int getYear(String date) {
		return Integer.parseInt(date.split("-")[0]);
	}

	static private int getMonth(String date) {
		return Integer.parseInt(date.split("-")[1]);
	}

	static private int getDate(String date) {
		return Integer.parseInt(date.split("-")[2]);
	}

	public DatePreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
		setPositiveButtonText("Set");
		setNegativeButtonText("Cancel");
	}

	@Override
	protected View onCreateDialogView() {
		picker = new DatePicker(getContext());
		picker.setCalendarViewShown(false);
		return picker;
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		// The stored month counts from 1, the picker's from 0.
		picker.updateDate(lastYear, lastMonth - 1, lastDate);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			lastYear = picker.getYear();
			lastMonth = picker.getMonth() + 1;
			lastDate = picker.getDayOfMonth();

			// DatePicker.getMonth is 0-based; the stored month is 1-based, as in the default
			// yyyy-MM-dd. The parts are joined without zero padding.
			String date = String.valueOf(lastYear) + "-"
					+ String.valueOf(lastMonth) + "-"
					+ String.valueOf(lastDate);
			if (callChangeListener(date)) {
				setText(date);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		dateval = null;
		if (restoreValue) {
			// With no default, today's date formatted as yyyy-MM-dd is the fallback returned when
			// nothing is persisted yet.
			if (defaultValue == null) { // no default set
				Calendar cal=Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
				String sd = sdf.format(cal.getTime());
				dateval = getPersistedString(sd);
			} else {
				dateval = getPersistedString(defaultValue.toString());
			}
		} else {
			dateval = defaultValue.toString();
		}
		lastYear = getYear(dateval);
		lastMonth = getMonth(dateval);
		lastDate = getDate(dateval);
	}
	public void setText(String text) {
		// Dependents are notified only when the blocking state differs before and after the new
		// value is stored.
		final boolean wasBlocking = shouldDisableDependents();
		
		dateval = text;
		lastYear = getYear(text);
		lastMonth = getMonth(text);
		lastDate = getDate(text);
		persistString(text);
		final boolean isBlocking = shouldDisableDependents();
		if (isBlocking != wasBlocking) {
			notifyDependencyChange(isBlocking);
		}
	}
	public String getText() {
		return dateval;
	}

	@Override
	public CharSequence getSummary() {
		return mSummary;
	}
	
	@Override
	public void setSummary(CharSequence summary) {
		// Listeners are notified only on a real change, including a change to or from null.
		if (summary == null && mSummary != null
					|| summary != null && !summary.equals(mSummary)) {
			mSummary = summary;
			notifyChanged();
		}
	}
	
}
