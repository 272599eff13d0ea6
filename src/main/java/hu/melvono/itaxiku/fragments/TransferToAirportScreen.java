/*
 * Collects an airport-transfer order and either quotes a fee for it or submits it. The form holds
 * an airport terminal from a spinner, a pickup date and time from a picker dialog, a pickup
 * address, and passenger and luggage counts. The send and fee buttons each validate the form and
 * then geocode the address with CheckLocationByAddress, first marking which button started the
 * lookup in Global.fromSend or Global.fromFee. onTaskExecuted reads that flag. When exactly one
 * address matched, it runs getFee or copies the form into the Global.airport_to_* fields for
 * SendTransferOrder. Otherwise a chooser built from Global.addresses_array only replaces the
 * address text, and the user presses the button again.
 */
package hu.melvono.itaxiku.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import hu.melvono.itaxiku.MainActivity;
import hu.melvono.itaxiku.R;
import hu.melvono.itaxiku.asynctasks.CheckLocationByAddress;
import hu.melvono.itaxiku.asynctasks.SendTransferOrder;
import hu.melvono.itaxiku.custom.DateTimePickerDialog;
import hu.melvono.itaxiku.custom.Helper;
import hu.melvono.itaxiku.models.OrderDetails;
import hu.melvono.itaxiku.util.Blank;
import hu.melvono.itaxiku.util.Global;
import hu.melvono.itaxiku.util.ToastUtils;
import hu.melvono.itaxiu.interfaces.OnTaskExecutedListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class TransferToAirportScreen extends BaseFragment implements
		View.OnClickListener, OnTaskExecutedListener {

	/**
	 * Set by the spinner listener from the shown item's text and copied into
	 * Global.airport_to_terminal on send; it stays null until the spinner reports a selection.
	 */
	private String mSelectedTerminal;
	private View mainView;
	private ProgressDialog progressDialog;
	private EditText date_and_time, address, num_pass, num_lugg, flightnumber;
	private Button send, fee;
	/**
	 * list_dialog is rebuilt by every setUpListAlertDialog call; alertDialog is kept as a field so
	 * its own Ok listener can dismiss it.
	 */
	private AlertDialog list_dialog, alertDialog;
	private Spinner airport;

	View.OnClickListener onclick_obj = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			showReminderPicker();
		}
	};

	/**
	 * Shared by both picker buttons, with which telling them apart; the getClass comparison
	 * matches DateTimePickerDialog exactly, so a subclass's dialog is ignored.
	 */
	DialogInterface.OnClickListener dialog_onclick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				if (dialog.getClass() == DateTimePickerDialog.class) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						DateTimePickerDialog reminderDl = (DateTimePickerDialog) dialog;
						Date date = reminderDl.getDate();
						// The picked moment is stored in parts in OrderDetails' static fields and
						// as "yyyy-MM-dd HH:mm:ss" text in the field, which onTaskExecuted later
						// splits on its single space.
						OrderDetails.year = Helper.getYear(date);
						OrderDetails.month = Helper.getMonth(date);
						OrderDetails.day = Helper.getDay(date);
						OrderDetails.hour = Helper.getHour(date);
						OrderDetails.minute = Helper.getMinutes(date);
						date_and_time.setText(Helper.dateToString(date,
								"yyyy-MM-dd HH:mm:ss"));
						// Moving focus off the date field lets a later tap give it focus again,
						// which is the only way the focus listener reopens the picker.
						address.requestFocus();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// A cleared date makes send stop at the order_no_date_text toast until a
						// new date is saved.
						date_and_time.setText("");
						address.requestFocus();
						break;
					default:
						break;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mainView = inflater.inflate(R.layout.fragment_transfer_to_airport,
				container, false);

		MainActivity.actionBar.removeAllActions();
		MainActivity.actionBar.addAction(new Blank());

		// Created once and reused by getFee for show and dismiss; it can't be cancelled, so the
		// user waits for the fee request to finish.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);

		airport = (Spinner) mainView.findViewById(R.id.airport);

		date_and_time = (EditText) mainView.findViewById(R.id.date_and_time);
		// With a TYPE_NULL raw input type the field is not meant for typing; its value comes from
		// the picker that opens on focus gain.
		date_and_time.setRawInputType(InputType.TYPE_NULL);
		date_and_time.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showReminderPicker();
				}
			}
		});
		flightnumber = (EditText) mainView.findViewById(R.id.flightnumber);
		address = (EditText) mainView.findViewById(R.id.address);
		// The address starts from whatever Global.address holds when the view is built.
		address.setText(Global.address);

		num_pass = (EditText) mainView.findViewById(R.id.num_passangers);
		num_lugg = (EditText) mainView.findViewById(R.id.num_luggages);

		send = (Button) mainView.findViewById(R.id.send);
		send.setOnClickListener(this);
		fee = (Button) mainView.findViewById(R.id.fee);
		fee.setOnClickListener(this);

		airport.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				((TextView) parent.getChildAt(0)).setTextColor(Color.BLACK);
				mSelectedTerminal = parent.getItemAtPosition(position)
						.toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		return mainView;
	}

	public void showReminderPicker() {
		DateTimePickerDialog dtpDialog = new DateTimePickerDialog(
				getActivity());
		dtpDialog.setIcon(R.drawable.ic_indulo);
		// Each opening starts at the current time in the default locale, not at an earlier picked
		// value.
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		dtpDialog.setDateTime(calendar);
		dtpDialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity()
				.getString(R.string.datetimepicker_save), dialog_onclick);
		dtpDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity()
				.getString(R.string.datetimepicker_cancel), dialog_onclick);

		dtpDialog.show();
	}

	public void onResume() {
		super.onResume();
		MainActivity.actionBar
				.setTitle(R.string.actionbar_transfer_to_airport);
	}

	/**
	 * Static, though onClick calls it through this; it sets the window to keep the keyboard hidden
	 * and then hides it for the focused view, and with no focused view only the soft-input mode
	 * changes.
	 */
	public static void hide_keyboard(FragmentActivity activity) {

		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (activity.getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(activity.getCurrentFocus()
					.getWindowToken(), 0);
	}

	/**
	 * NewApi is suppressed for executeOnExecutor, which the Global.overHoney branches call; the
	 * result reaches onTaskExecuted through this listener either way.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		this.hide_keyboard(getActivity());
		switch (v.getId()) {
		case R.id.send:
			// Address is checked before date, so only one toast shows per press.
			if (address.getText().toString().length() < 1) {
				ToastUtils.showLongToastMessageDown(getActivity(),
						getActivity().getString(R.string.transfer_address_require));
			} else if (date_and_time.getText().length() < 1) {
				ToastUtils.showLongToastMessageDown(getActivity(),
						getActivity().getString(R.string.order_no_date_text));
			} else {
				// The flag is raised only for a lookup that starts, and onTaskExecuted reads and
				// clears it when the geocoding task reports back.
				Global.fromSend = true;
				String address_temp = address.getText().toString();
				// With Global.overHoney set the lookup runs on the thread pool executor; otherwise
				// plain execute is used.
				if (Global.overHoney) {
					new CheckLocationByAddress(getActivity(), this)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
									address_temp);
				} else {
					new CheckLocationByAddress(getActivity(), this)
							.execute(address_temp);
				}
			}
			break;

		case R.id.fee:
			// Calculate fee
			if (address.getText().toString().length() < 1) {
				ToastUtils.showLongToastMessageDown(getActivity(),
						getActivity().getString(R.string.fee_calculation_toast));
			} else {
				// The fee needs only an address; the flag routes onTaskExecuted into its fee
				// branch.
				Global.fromFee = true;
				String address_temp = address.getText().toString();
				if (Global.overHoney) {
					new CheckLocationByAddress(getActivity(), this)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
									address_temp);
				} else {
					new CheckLocationByAddress(getActivity(), this)
							.execute(address_temp);
				}
			}
			break;
		}
	}

	/**
	 * Built fresh on each call so its items match the latest lookup's Global.addresses_array; the
	 * negative button only dismisses.
	 */
	private void setUpListAlertDialog() {

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
				getActivity());
		alertBuilder.setTitle(getActivity().getString(
				R.string.alert_title_which_address));
		alertBuilder.setItems(Global.addresses_array,
				new SelectingAddressClick());
		alertBuilder
				.setNegativeButton(getActivity().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

		list_dialog = alertBuilder.create();
	}

	/**
	 * Picking only puts the chosen string into the address field; no lookup, fee or order follows
	 * until send or fee is pressed again.
	 */
	private class SelectingAddressClick implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			address.setText(Global.addresses_array[which]);
		}
	}

	/**
	 * Null or non-numeric fee_value, from a failed request, shows an error toast instead. The shown
	 * range is 1.1x to 1.2x the returned value, e.g. 1000 gives "1100 - 1200" with "###", and 12.5
	 * gives "13.75 - 15" with "###.##".
	 */
	private void showAlertDialog(String fee_value) {

		String fee = getActivity().getString(R.string.fuvardij_text);

		float fee_value_number;
		// Float.valueOf throws NullPointerException on null and NumberFormatException on
		// non-numeric text, both RuntimeExceptions, so this one catch covers both.
		try {
			fee_value_number = Float.valueOf(fee_value);
		} catch (RuntimeException e) {
			ToastUtils.showLongToastMessageDown(getActivity(), getActivity().getString(R.string.info_error_in_quering_datas));
			return;
		}

		// The lang string resource picks the currency and precision: "hu" gives whole Forints and
		// any other value gives Euros with up to two decimals. In both cases the "Fuvardíj: "
		// label is appended after fuvardij_text.
		if (getResources().getString(R.string.lang).equals("hu")) {

			DecimalFormat df = new DecimalFormat("###");
			String tempmin = df.format(fee_value_number * 1.1);
			String tempmax = df.format(fee_value_number * 1.2);
			fee += "Fuvard\u00edj: " + tempmin + " - " + tempmax + " Forint";
		} else {
			DecimalFormat df = new DecimalFormat("###.##");
			String tempmin = df.format(fee_value_number * 1.1);
			String tempmax = df.format(fee_value_number * 1.2);
			fee += "Fuvard\u00edj: " + tempmin + " - " + tempmax + " Euro";
		}

		alertDialog = new AlertDialog.Builder(getActivity()).create();

		alertDialog
				.setTitle(getActivity().getString(R.string.alertdialog_fee_title));

		alertDialog.setMessage(fee);

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
					}
				});

		alertDialog.show();
	}

	/**
	 * Runs only after a fee lookup succeeds with one address; the background step writes line and
	 * onPostExecute on the UI thread reads it.
	 */
	class getFee extends AsyncTask<Void, String, Void> {

		private String line;

		protected void onPreExecute() {

			super.onPreExecute();
			progressDialog
					.setMessage("Kalkuláció folyamatban..\nKérjük várjon!");
			progressDialog.show();
		}

		protected Void doInBackground(Void... unused) {
			// Charset and timeouts go into httpParameters, which reach the request through
			// post.setParams rather than through the client.
			HttpParams httpParameters = new BasicHttpParams();
			HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
			HttpProtocolParams.setHttpElementCharset(httpParameters, "UTF-8");

			HttpClient client = new DefaultHttpClient();
			int timeoutConnection = Global.HTTP_TIMEOUT;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = Global.HTTP_TIMEOUT;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpConnectionParams.setTcpNoDelay(httpParameters, true);
			// For an address "Main St 1" outside Hungarian the query becomes
			// "?type=from&address=Main%20St%201&v=euro"; Uri.encode also percent-encodes non-ASCII
			// letters as UTF-8.
			String addon = "";
			addon += ("?type=from");
			addon += ("&address=" + Uri.encode(address.getText().toString().trim()));
			if (getResources().getString(R.string.lang).equals("hu")) {
				// Hungarian
				addon += "&v=h";
			} else {
				// Euro
				addon += "&v=euro";
			}

			HttpPost post = new HttpPost(Global.API_GETFEE + addon);
			post.setParams(httpParameters);
			HttpResponse response;
			try {
				response = client.execute(post);
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						response.getEntity().getContent()));

				// Only the first line of the body is kept; an empty body leaves line null just
				// like a failed request.
				line = rd.readLine();

			} catch (IOException e) {
				e.printStackTrace();
			}
			// The connection manager is shut down after success and failure alike.
			client.getConnectionManager().shutdown();

			return null;
		}

		protected void onPostExecute(Void unused) {

			progressDialog.dismiss();

			showAlertDialog(line);

		}

	}

	@SuppressLint("NewApi")
	@Override
	public void onTaskExecuted(boolean success) {

		// Each flag is cleared before its branch acts, so a later lookup from the other button
		// isn't mistaken for this one. The fee branch goes on only on success; exactly one match
		// runs getFee, and any other count, zero included, opens the chooser.
		if (Global.fromFee) {
			Global.fromFee = false;
			if (success) {
				if (Global.addresses_array.length == 1) {

					new getFee().execute();

				} else {
					setUpListAlertDialog();
					list_dialog.show();
				}
			}
		}

		if (Global.fromSend) {
			Global.fromSend = false;
			// With exactly one matched address the form is copied into Global for
			// SendTransferOrder; otherwise the chooser opens as in the fee branch.
			if (Global.addresses_array.length == 1) {
				Global.airport_to_address = address.getText().toString();
				Global.airport_to_datetime = date_and_time.getText().toString();
				Global.airport_to_utasszam = num_pass.getText().toString();
				Global.airport_to_csomagszam = num_lugg.getText().toString();

				// Splitting the picker's "yyyy-MM-dd HH:mm:ss" text on its space puts the date
				// part in [0] and the time part in [1].
				String[] orderdatetime = date_and_time.getText().toString()
						.split(" ");
				Global.airport_to_order_date = orderdatetime[0];
				Global.airport_to_order_time = orderdatetime[1];
				Global.airport_to_terminal = mSelectedTerminal;
				// Coordinates are taken from Global.lat and Global.lng as they stand after the
				// lookup.
				Global.airport_to_address_lat = Global.lat;
				Global.airport_to_address_lng = Global.lng;

				// "to" is passed along with the fragment manager; the executor choice follows
				// Global.overHoney as for the lookup.
				if (Global.overHoney) {
					new SendTransferOrder(getActivity(), getActivity()
							.getSupportFragmentManager(), "to")
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new SendTransferOrder(getActivity(), getActivity()
							.getSupportFragmentManager(), "to").execute();
				}
			} else {
				setUpListAlertDialog();
				list_dialog.show();
			}
		}

	}

}
