/*
 * Shows a date picker dialog that opens on today's date and writes the chosen date into the static
 * fields of OrderDetails. After a date is chosen, it closes and opens TimePickerFragment, handing
 * over the same listener. Cancelling calls the listener's cancelledTimeOrDateDialog, so
 * setListener has to be called before the dialog is shown.
 */
package hu.melvono.itaxiku.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import hu.melvono.itaxiku.models.OrderDetails;
import hu.melvono.itaxiku.util.SpecLogger;
import hu.melvono.itaxiu.interfaces.TimeOrDateDialogCancelled;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements
		DatePickerDialog.OnDateSetListener { 

	TimeOrDateDialogCancelled listener;
	private SpecLogger logger = new SpecLogger("DatePickerFragment");
	/**
	 * Makes sure only the first onDateSet on this instance opens a time picker.
	 */
	private boolean called = false;

	public void setListener(TimeOrDateDialogCancelled l) {
		listener = l;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current date as the default date in the picker
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		OrderDetails.year = year;
		// DatePicker months start at zero, so March arrives as 2 and is stored as 3.
		OrderDetails.month = month + 1;
		OrderDetails.day = day;
		logger.showLog("OrderDetails - Year set: " + OrderDetails.year);
		logger.showLog("OrderDetails - Month set: " + OrderDetails.month);
		logger.showLog("OrderDetails - Day set: " + OrderDetails.day);
		logger.showLog("OrderDetails - Date: " + OrderDetails.getOrderDateString());
		// This dialog is dismissed before the time picker is shown, so the two never appear
		// together.
		dismiss(); 
		
		if(!called ) {
			called = true;
			
			TimePickerFragment fragment = new TimePickerFragment();
			// Forwarding the listener lets a cancel in the time picker reach the same receiver.
			fragment.setListener(listener);
			fragment.show(getActivity().getSupportFragmentManager(), "timePicker");
			
		}
		
	}
	
	@Override
	public void onCancel (DialogInterface dialog) {
		listener.cancelledTimeOrDateDialog();
		super.onCancel(dialog);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
}
