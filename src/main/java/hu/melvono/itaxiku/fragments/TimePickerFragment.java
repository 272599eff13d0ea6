/*
 * Opens a 24-hour TimePickerDialog preset to now and writes the chosen hour and minute into the
 * static OrderDetails fields, leaving the date fields as they were. A cancel calls the listener,
 * so setListener must come before the dialog can be cancelled.
 */
package hu.melvono.itaxiku.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import hu.melvono.itaxiku.models.OrderDetails;
import hu.melvono.itaxiku.util.SpecLogger;
import hu.melvono.itaxiu.interfaces.TimeOrDateDialogCancelled;

import java.util.Calendar;

/**
 * Second step after DatePickerFragment: sets the pre-order's hour and minute.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	/**
	 * Kept only in memory. Nothing restores it if the system re-creates the fragment.
	 */
	TimeOrDateDialogCancelled listener;
	private SpecLogger logger = new SpecLogger("TimePickerFragment");

	public void setListener(TimeOrDateDialogCancelled l) {
		listener = l;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current time as the default time in the picker
		final Calendar c = Calendar.getInstance();
		return new TimePickerDialog(getActivity(), this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		OrderDetails.hour = hourOfDay;
		OrderDetails.minute = minute;
		// The log shows the full order moment, combining this time with the date set earlier.
		logger.showLog("OrderDetails - FULL: " + OrderDetails.getFullOrderTimeString());
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		listener.cancelledTimeOrDateDialog();
		super.onCancel(dialog);
	}
}
