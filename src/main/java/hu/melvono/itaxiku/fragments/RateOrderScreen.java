/*
 * A screen for rating a finished ride with stars and an optional text opinion, sent to the server
 * through the RateOrder task. While it is shown, the sliding menu is turned off, and the home and
 * extra actions are replaced with Blank. Sending needs a star rating. Leaving the text empty asks
 * for confirmation in a dialog first. Skipping, a successful send and a confirmed send all turn
 * sliding back on and replace the screen with StartOrderScreen on the back stack.
 */
package hu.melvono.itaxiku.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import hu.melvono.itaxiku.MainActivity;
import hu.melvono.itaxiku.R;
import hu.melvono.itaxiku.asynctasks.RateOrder;
import hu.melvono.itaxiku.util.Blank;
import hu.melvono.itaxiku.util.Global;
import hu.melvono.itaxiku.util.SpecLogger;
import hu.melvono.itaxiu.interfaces.OnTaskExecutedListener;

@SuppressLint("NewApi")
public class RateOrderScreen extends BaseFragment implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {
	
	private View mainView;
	private SpecLogger logger = new SpecLogger(this.getClass().getSimpleName());
	private EditText input;
	private RatingBar rating;
	private Button send, notsend;
	/**
	 * rate holds the star value as text. It starts as "0", which means nothing has been picked
	 * yet. msg holds the typed opinion that is sent with it.
	 */
	private String rate, msg;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mainView = inflater.inflate(R.layout.fragment_rate, container, false);
		MainActivity.actionBar.removeAllActions();
		
		MainActivity.actionBar.addAction(new Blank());
		MainActivity.actionBar.setHomeAction(new Blank());
		
		// Sliding stays off until one of the exit paths turns it back on, just before it navigates
		// away.
		MainActivity.sm.setSlidingEnabled(false);
		
		input = (EditText) mainView.findViewById(R.id.rate_input);
		
		rating = (RatingBar) mainView.findViewById(R.id.ratingbar);
		rating.setOnRatingBarChangeListener(this);
		
		send = (Button) mainView.findViewById(R.id.send);
		send.setOnClickListener(this);
		
		notsend = (Button) mainView.findViewById(R.id.notsend);
		notsend.setOnClickListener(this);
		
		MainActivity.actionBar.removeAllActions();
		// This is reset each time the view is built, so a rating from a previous view of this
		// fragment does not count.
		rate = "0";
		
		return mainView;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send: {
			// Hide keyboard, if its was visible
			hide_keyboard(getActivity());
			// This compares against the exact text "0". Any value that onRatingChanged stores has
			// a decimal part, such as "4.0", so the test only passes once the listener has run.
			if (!rate.equals("0")) {
				logger.showLog("Rate: " + rate);
				if(input.getText().toString().length() > 0) {
					msg = input.getText().toString();
					if (Global.overHoney) {
						// The callback ignores the result flag, so the screen moves on whether or
						// not the rating was accepted.
						new RateOrder(getActivity(), new OnTaskExecutedListener() {
							@Override
							public void onTaskExecuted(boolean b) {
								MainActivity.sm.setSlidingEnabled(true);
								FragmentManager fm = getActivity().getSupportFragmentManager();
								FragmentTransaction ft = fm.beginTransaction();
								StartOrderScreen fragment = new StartOrderScreen();
								ft.replace(R.id.fragment_container, fragment, "STARTORDERSCREEN");
								ft.addToBackStack("StartOrderScreen");
								ft.commit();
							}
						}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rate, msg);
					}else {
						new RateOrder(getActivity(), new OnTaskExecutedListener() {
							@Override
							public void onTaskExecuted(boolean b) {
								MainActivity.sm.setSlidingEnabled(true);
								FragmentManager fm = getActivity().getSupportFragmentManager();
								FragmentTransaction ft = fm.beginTransaction();
								StartOrderScreen fragment = new StartOrderScreen();
								ft.replace(R.id.fragment_container, fragment, "STARTORDERSCREEN");
								ft.addToBackStack("StartOrderScreen");
								ft.commit();
							}
						}).execute(rate, msg);
					}
				}else {
					// With no text entered, nothing is sent here; the dialog's yes button sends it
					// through MyOnClick instead.
					showAlertDialog();
				}
			} else {
				logger.showLog("Rate: " + rate);
				Toast.makeText(getActivity(), getString(R.string.toast_pleas_rate_your_taxi_trip), 0).show();
			}
			break;
		}
		case R.id.notsend:
			MainActivity.sm.setSlidingEnabled(true);
			// Hide keyboard, if its was visible
			hide_keyboard(getActivity());
			FragmentManager fm = getActivity().getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			StartOrderScreen fragment2 = new StartOrderScreen();
			ft.replace(R.id.fragment_container, fragment2, "STARTORDERSCREEN");
			ft.addToBackStack("StartOrderScreen");
			ft.commit();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		logger.showLog("Rating setted: " + rating);
		rate = String.valueOf(rating);
	}
	
	private void showAlertDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle(getString(R.string.alertdialog_title_send));
		alertDialog.setMessage(getString(R.string.alertdialog_msg_without_opinion));
		alertDialog.setPositiveButton(getString(R.string.yes), new MyOnClick());
		// Choosing no only closes the dialog and leaves the user on this screen, where they can
		// type an opinion and press send again.
		alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}
	
	/**
	 * Used as both the dialog's yes listener and the RateOrder result listener, so the send and
	 * the navigation that follows live in one object.
	 */
	private class MyOnClick implements DialogInterface.OnClickListener, OnTaskExecutedListener {
		@Override
		public void onTaskExecuted(boolean b) {
			MainActivity.sm.setSlidingEnabled(true);
			FragmentManager fm = getActivity().getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			StartOrderScreen fragment2 = new StartOrderScreen();
			ft.replace(R.id.fragment_container, fragment2, "STARTORDERSCREEN");
			ft.addToBackStack("StartOrderScreen");
			ft.commit();
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Sends the current rate and msg values, picking the executor the same way as the send
			// button does.
			if (Global.overHoney) {
				new RateOrder(getActivity(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rate, msg);
			} else {
				new RateOrder(getActivity(), this).execute(rate, msg);
			}
		}
	}
	
	public static void hide_keyboard(Activity activity) {
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// check if no view has focus:
		View cur_focus = activity.getCurrentFocus();
		if (cur_focus != null) {
			inputMethodManager.hideSoftInputFromWindow(cur_focus.getWindowToken(), 0);
		}
	}
}
