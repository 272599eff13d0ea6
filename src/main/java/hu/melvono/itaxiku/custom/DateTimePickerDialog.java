/*
 * Inflates one view holding both pickers. setDateTime fills the pickers from a Calendar, and
 * getDate reads them back as a Date in the default time zone with seconds and milliseconds set to
 * zero. The caller must set a negative button before the dialog can be cancelled, because Back
 * forwards to it.
 */
package hu.melvono.itaxiku.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import hu.melvono.itaxiku.R;

import java.util.Calendar;
import java.util.Date;

/**
 * An AlertDialog with a date and a 24-hour time picker; the caller adds the buttons. Back does
 * what the negative button does.
 */
public class DateTimePickerDialog extends AlertDialog {

	private DatePicker datePicker;
	private TimePicker timePicker;

	public DateTimePickerDialog(Context context) {
		super(context);
		View view = getLayoutInflater().inflate(R.layout.reminder_picker, null);
		datePicker = (DatePicker) view.findViewById(R.id.dpReminder);
		timePicker = (TimePicker) view.findViewById(R.id.tpReminder);
		timePicker.setIs24HourView(true);
		setView(view);
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Back runs the caller's negative-button handler through performClick, so the
				// cleanup lives in one place.
				getButton(BUTTON_NEGATIVE).performClick();
			}
		});
	}

	public void setDateTime(Calendar c) {
		// DatePicker takes the 0-based Calendar month, so no shift is needed here, unlike
		// Helper.getMonth.
		datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
	}

	public Date getDate() {
		Calendar c = Calendar.getInstance();
		c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
		// set(...) does not touch the milliseconds that getInstance took from the clock. Zeroing
		// them makes two reads of the same picker state give equal Dates.
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}
}
