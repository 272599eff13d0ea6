/*
 * Shows the ride in progress after an order goes through: it fills driver and car details from the
 * "iTaxiku" shared preferences, lets the user call the driver, and polls the taxi's distance.
 * Polling is a chain: a CheckThread sleeps six seconds and starts a GetTaxiDistance task, whose
 * result arrives in onTaskExecuted, which sets the distance text and starts the next CheckThread.
 * The cancel button runs CancelOrder through the same callback, which tells the two results apart
 * by the name in Global.current_request. The volatile shouldContinue flag, shared by the UI thread
 * and the worker threads, is what stops the chain.
 */
package hu.melvono.itaxiku.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import hu.melvono.itaxiku.MainActivity;
import hu.melvono.itaxiku.R;
import hu.melvono.itaxiku.asynctasks.CancelOrder;
import hu.melvono.itaxiku.asynctasks.GetTaxiDistance;
import hu.melvono.itaxiku.models.OrderDetails;
import hu.melvono.itaxiku.util.Blank;
import hu.melvono.itaxiku.util.Global;
import hu.melvono.itaxiku.util.PreferencesUtil;
import hu.melvono.itaxiku.util.SpecLogger;
import hu.melvono.itaxiu.interfaces.OnTaskExecutedListener;

import java.util.Locale;

@SuppressLint("NewApi")
public class SuccessfulOrderScreen extends BaseFragment implements View.OnClickListener, OnTaskExecutedListener {

	private View mainView;
	private TextView order_number, car_type, no_plate, distance;
	private FrameLayout arrived, cancel, call;
	private AsyncTask<String, Void, Boolean> taxiDistance;
	private ProgressDialog progressCancel;
	private SpecLogger logger = new SpecLogger(getClass().getSimpleName());
	/**
	 * Written on the UI thread and read by CheckThread, so it is volatile; clearing it stops the
	 * chain at the next check.
	 */
	private volatile boolean shouldContinue;
	private Thread check;
	/**
	 * Counts distance checks, starting at 1 and raised on each restart; once it passes 100, after
	 * 100 restarts, polling ends.
	 */
	int i = 1;
	/**
	 * Cleared only in onDestroyView.
	 */
	boolean go = true;
	private SharedPreferences preferences;

	private String driverNumber = "";

	public static SuccessfulOrderScreen newInstance() {
		SuccessfulOrderScreen fragment = new SuccessfulOrderScreen();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		mainView = inflater.inflate(R.layout.fragment_successful_order, container, false);
		OrderDetails.preorder = false;

		preferences = getActivity().getSharedPreferences("iTaxiku", Context.MODE_PRIVATE);
		// Records that a ride is under way before the rest of the screen is built.
		PreferencesUtil.savePrefBool(getActivity(), "userOnTravel", true);

		MainActivity.actionBar.removeAllActions();
		MainActivity.actionBar.addAction(new Blank());
		MainActivity.actionBar.setHomeAction(new Blank());

		// The side menu stays locked for the ride; in this class only a successful cancel turns it
		// back on.
		MainActivity.sm.setSlidingEnabled(false);

		// The first distance request goes out about six seconds after the screen is built, since
		// CheckThread sleeps before asking.
		check = new CheckThread();
		shouldContinue = true;
		check.start();
		go = true;
		Global.current_request = "GetTaxiDistance";
		distance = (TextView) mainView.findViewById(R.id.distance);
		no_plate = (TextView) mainView.findViewById(R.id.no_plate);
		car_type = (TextView) mainView.findViewById(R.id.car_type);
		order_number = (TextView) mainView.findViewById(R.id.order_id);
		arrived = (FrameLayout) mainView.findViewById(R.id.button_arrived);
		cancel = (FrameLayout) mainView.findViewById(R.id.button_cancel);
		call = (FrameLayout) mainView.findViewById(R.id.button_call);

		arrived.setOnClickListener(this);
		cancel.setOnClickListener(this);
		call.setOnClickListener(new View.OnClickListener() {
			private AlertDialog callingDialog;

			@Override
			public void onClick(View v) {
				callingDialog = new AlertDialog.Builder(getActivity()).create();
				callingDialog.setTitle(getActivity().getString(R.string.drivel_call_button));
				callingDialog.setMessage(getActivity().getString(R.string.driver_contact_title));

				callingDialog.setButton(
						AlertDialog.BUTTON_POSITIVE,
						getActivity().getString(R.string.drivel_call_button),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								callingDialog.dismiss();
								Intent dial = new Intent();
								dial.setAction("android.intent.action.DIAL");
								// ACTION_DIAL only opens the dialer with the number filled in, so
								// the user still places the call. If no driver_phone is stored,
								// the literal text "problem" is passed.
								dial.setData(Uri.parse("tel:" + preferences.getString("driver_phone", "problem")));
								startActivity(dial);

							}
						});
				callingDialog.setButton(
						AlertDialog.BUTTON_NEGATIVE,
						getActivity().getString(R.string.driver_cancel_button),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								callingDialog.dismiss();
							}
						});
				callingDialog.show();
			}
		});

		// Each value is appended to the label text already in the layout, so the view shows the
		// label, a space and the stored value, or "problem" if nothing was stored.
		no_plate.setText(no_plate.getText().toString() + " "
				+ preferences.getString("plate", "problem").toUpperCase(Locale.getDefault()));
		car_type.setText(car_type.getText().toString() + " " + preferences.getString("car_type", "problem"));
		order_number.setText(order_number.getText().toString() + " "
				+ preferences.getString("driver_name", "problem"));

		progressCancel = new ProgressDialog(getActivity());
		progressCancel.setCanceledOnTouchOutside(false);
		progressCancel.setMessage(getActivity().getString(R.string.please_wait));

		return mainView;
	}

	private void checkTaxiDistance() {
		if (Global.overHoney) {
			// With Global.overHoney set, the task goes to the shared thread pool rather than
			// through plain execute(); either way its result reaches onTaskExecuted.
			taxiDistance = new GetTaxiDistance(getActivity(), this).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

		} else {
			taxiDistance = new GetTaxiDistance(getActivity(), this).execute(new String[0]);
		}
	}

	@Override
	public void onClick(View v) {
		FragmentTransaction fT = getActivity().getSupportFragmentManager().beginTransaction();

		switch (v.getId()) {

		case R.id.button_arrived:
			// The flag is cleared before the interrupt because the interrupted sleep falls through
			// to the shouldContinue test, which then skips the request.
			shouldContinue = false;
			check.interrupt();
			RateOrderScreen rateFragment = new RateOrderScreen();
			fT.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.popenter, R.anim.popexit);
			fT.replace(R.id.fragment_container, rateFragment, "RateOrderScreen");
			fT.addToBackStack("RateOrderScreen");
			fT.commit();
			break;

		case R.id.button_cancel:

			shouldContinue = false;
			check.interrupt();
			// The dialog stays up until onTaskExecuted gets the CancelOrder result, success or
			// failure.
			progressCancel.show();
			if (Global.overHoney) {
				new CancelOrder(getActivity(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			} else {
				new CancelOrder(getActivity(), this).execute(new String[0]);
			}

			break;

		default:
			break;
		}
	}

	@Override
	public void onTaskExecuted(boolean value) {
		if (value) {

			// Both tasks report through this one listener, so the request name in
			// Global.current_request decides which result this is.
			if (Global.current_request.equals("CancelOrder")) {
				progressCancel.dismiss();
				FragmentManager fm = getActivity().getSupportFragmentManager();
				// Removes the top back stack entry before StartOrderScreen replaces the container.
				fm.popBackStack();
				// The pop shows the waiting screen again for a moment, which turns the menu off.
				fm.executePendingTransactions();
				MainActivity.sm.setSlidingEnabled(true);
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.fragment_container, new StartOrderScreen(), "StartOrderScreen");
				ft.addToBackStack("StartOrderScreen");
				ft.commit();
			} else if (Global.current_request.equals("GetTaxiDistance")) {
				logger.showLog("onTaskExecuted, taxidis,");
				// Global.distance is a string: it is shown as whole metres here, and the stop test
				// below reads it as a double, so "0" stops polling while "35" shows "35 m" and
				// polls again.
				int distanceMeter = Integer.valueOf(Global.distance);
				distance.setText(distanceMeter + " m");
				// Polling stops once the taxi has arrived or after 100 checks, unless the view is gone
				if ((Double.parseDouble(Global.distance) < 0.01 || i > 100) && go) {
					logger.showLog("Distance Check removed due to  limits..");
				} else {
					// Starts a fresh thread; the field check still points to the first one.
					new CheckThread().start();
					logger.showLog("Check Distance of Taxi #" + i + ". occasion.");
					i++;
				}
			}
		} else {
			// A failed cancel leaves the taxi coming, and a failed distance request is asked
			// again: either way the distance polling goes on.
			if (Global.current_request.equals("CancelOrder")) {
				progressCancel.dismiss();
				// Cancel cleared the flag on click, so it must be set again before the new thread
				// runs, or that thread would return at once.
				shouldContinue = true;
				new CheckThread().start();
			} else if (Global.current_request.equals("GetTaxiDistance")) {
				new CheckThread().start();
			}
		}
	}

	// Waits six seconds, then requests the taxi distance once
	private class CheckThread extends Thread {
		@Override
		public void run() {
			try {
				// A thread started after the flag was cleared returns without sleeping.
				if (!shouldContinue) {
					return;
				}
				Thread.sleep(6000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (shouldContinue) {
				checkTaxiDistance();
			}
			super.run();
		}
	}

	@Override
	public void onDestroyView() {
		// Only the thread in check is interrupted; threads started later from onTaskExecuted
		// finish their sleep, see shouldContinue false and exit without a request.
		go = false;
		shouldContinue = false;
		check.interrupt();
		super.onDestroyView();
	}
}
