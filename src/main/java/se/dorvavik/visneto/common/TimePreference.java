/*
 * Lets a preference screen pick a time of day in a TimePicker dialog and stores it as an
 * "hour:minute" string. onSetInitialValue loads lastHour and lastMinute, and onCreateDialogView
 * builds the picker that onBindDialogView fills from them. onDialogClosed saves the picker's
 * values back, and getSummary shows the stored time formatted.
 */
package se.dorvavik.visneto.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import org.joda.time.LocalTime;

import se.dorvavik.visneto.R;

public class TimePreference extends DialogPreference {

	private int lastHour = 0;
	private int lastMinute = 0;
	private TimePicker picker = null;

	/**
	 * Minutes are stored unpadded, so 9:05 is saved as "9:5", which parses back to 9 and 5.
	 */
	public static int getHour(String time) {
		String[] pieces = time.split(":");

		return (Integer.parseInt(pieces[0]));
	}

	public static int getMinute(String time) {
		String[] pieces = time.split(":");

		return (Integer.parseInt(pieces[1]));
	}

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText(R.string.save);
		setNegativeButtonText(R.string.cancel);

	}

	@Override
	protected View onCreateDialogView() {
		picker = new TimePicker(getContext());
		boolean is24hours = DateFormat.is24HourFormat(getContext());
		picker.setIs24HourView(is24hours);
		return (picker);
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);

		picker.setCurrentHour(lastHour);
		picker.setCurrentMinute(lastMinute);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			lastHour = picker.getCurrentHour();
			lastMinute = picker.getCurrentMinute();

			String time = String.valueOf(lastHour) + ":" + String.valueOf(lastMinute);

			// The value is persisted only when the change listener accepts it, but notifyChanged
			// still runs so the summary refreshes.
			if (callChangeListener(time)) {
				persistString(time);
			}
			
			notifyChanged();
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return (a.getString(index));
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		String time = null;

		if (restoreValue) {
			// defaultValue is the XML default string from onGetDefaultValue, used when nothing is
			// persisted yet.
			time = getPersistedString((String) defaultValue);
		} else {
			time = (String) defaultValue;
			persistString(time);
		}

		lastHour = getHour(time);
		lastMinute = getMinute(time);
	}
	
	@Override
	public CharSequence getSummary() {
		// Falls back to the in-memory values when nothing is persisted.
		String time = getPersistedString(String.valueOf(lastHour) + ":" + String.valueOf(lastMinute));
		LocalTime lt = new LocalTime(getHour(time), getMinute(time));
        return DateUtil.formatTime(lt, getContext());
	}
}
