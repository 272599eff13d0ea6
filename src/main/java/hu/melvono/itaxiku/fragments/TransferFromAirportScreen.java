/*
 * Lets the user order a transfer from an airport. A form collects the arrival date and time
 * through a picker dialog, the flight number, origin, destination, passenger and luggage counts
 * and a name sign, plus a terminal and a city from two spinners. Send checks the destination and
 * date, copies the form into the Global airport_from_* fields with fixed coordinates, and starts
 * SendTransferOrder. Fee sets Global.fromFee and geocodes the destination with
 * CheckLocationByAddressHungary. The onTaskExecuted callback then either fills in the single match
 * and runs getFee, or lets the user pick from a list; showAlertDialog turns getFee's reply into a
 * price range.
 */
package hu.melvono.itaxiku.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import hu.melvono.itaxiku.MainActivity;
import hu.melvono.itaxiku.R;
import hu.melvono.itaxiku.asynctasks.CheckLocationByAddressHungary;
import hu.melvono.itaxiku.asynctasks.SendTransferOrder;
import hu.melvono.itaxiku.custom.DateTimePickerDialog;
import hu.melvono.itaxiku.custom.Helper;
import hu.melvono.itaxiku.models.OrderDetails;
import hu.melvono.itaxiku.util.Blank;
import hu.melvono.itaxiku.util.Global;
import hu.melvono.itaxiku.util.SpecLogger;
import hu.melvono.itaxiku.util.ToastUtils;
import hu.melvono.itaxiu.interfaces.OnTaskExecutedListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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

public class TransferFromAirportScreen extends BaseFragment implements
		OnClickListener, OnTaskExecutedListener {

	private SpecLogger logger = new SpecLogger("TransferFromAirportScreen");

	private View mainView;

	private Button fee;
	private EditText date_and_time;
	private EditText flightnumber;
	private EditText fromairport;
	private EditText where_to;

	private EditText num_pass;
	private EditText num_lugg;

	private EditText tableName;
	private Button send;

	/**
	 * Created once in onCreateView as non-cancelable, so getFee's progress message stays up until
	 * onPostExecute dismisses it.
	 */
	private ProgressDialog pDialog;

	/**
	 * Rebuilt by setUpListAlertDialog each time a geocode returns more than one address, so it
	 * always lists the current Global.addresses_array.
	 */
	private AlertDialog list_dialog;

	private Spinner airport;
	private Spinner citys;

	/**
	 * Both hold the spinner text from the last onItemSelected call and stay null until a spinner
	 * first reports a selection.
	 */
	private String selectedTerminal;
	private String selectedCity;

	private AlertDialog alertDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		mainView = inflater.inflate(R.layout.fragment_transfer_from_airport,
				container, false);

		MainActivity.actionBar.removeAllActions();
		MainActivity.actionBar.addAction(new Blank());

		pDialog = new ProgressDialog(getActivity());
		pDialog.setCancelable(false);
		pDialog.setIndeterminate(false);

		airport = (Spinner) mainView.findViewById(R.id.airport);
		citys = (Spinner) mainView.findViewById(R.id.citys);

		date_and_time = (EditText) mainView.findViewById(R.id.date_and_time);
		// TYPE_NULL keeps the soft keyboard from typing into the field, so the text can only come
		// from the picker that focus opens.
		date_and_time.setRawInputType(InputType.TYPE_NULL);
		date_and_time.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showReminderPicker();
				}
			}
		});

		flightnumber = (EditText) mainView.findViewById(R.id.flightnumber);
		fromairport = (EditText) mainView.findViewById(R.id.fromairport);
		where_to = (EditText) mainView.findViewById(R.id.where_to);
		num_pass = (EditText) mainView.findViewById(R.id.num_passangers);
		num_lugg = (EditText) mainView.findViewById(R.id.num_luggages);
		tableName = (EditText) mainView.findViewById(R.id.table_name);
		send = (Button) mainView.findViewById(R.id.send);
		send.setOnClickListener(this);

		fee = (Button) mainView.findViewById(R.id.fee);
		fee.setOnClickListener(this);

		airport.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent,
					View selectedItemView, int position, long id) {

				((TextView) parent.getChildAt(0)).setTextColor(Color.BLACK);

				selectedTerminal = parent.getItemAtPosition(position)
						.toString();

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		citys.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent,
					View selectedItemView, int position, long id) {

				((TextView) parent.getChildAt(0)).setTextColor(Color.BLACK);
				((TextView) parent.getChildAt(0)).setTextSize(14);
				((TextView) parent.getChildAt(0)).setPadding(5, 5, 5, 5);

				selectedCity = parent.getItemAtPosition(position).toString();

				// Clearing the destination means an address typed for the previous city is not
				// geocoded together with the newly chosen city.
				where_to.setText("");

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		return mainView;
	}

	OnClickListener onclick_obj = new OnClickListener() {

		@Override
		public void onClick(View v) {

			showReminderPicker();
		}
	};

	DialogInterface.OnClickListener dialog_onclick = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				// Only an exact DateTimePickerDialog is handled; a subclass or any other dialog
				// sharing this listener falls through without effect.
				if (dialog.getClass() == DateTimePickerDialog.class) {
					switch (which) {
					case Dialog.BUTTON_POSITIVE:
						DateTimePickerDialog reminderDl = (DateTimePickerDialog) dialog;
						Date date = reminderDl.getDate();

						// The parts of the date also go into the static OrderDetails fields, so
						// they outlive this fragment.
						OrderDetails.year = Helper.getYear(date);
						OrderDetails.month = Helper.getMonth(date);
						OrderDetails.day = Helper.getDay(date);
						OrderDetails.hour = Helper.getHour(date);
						OrderDetails.minute = Helper.getMinutes(date);

						// This pattern puts one space between date and time, which the send path
						// relies on when it splits the text into Global.airport_from_order_date
						// and airport_from_order_time.
						date_and_time.setText(Helper.dateToString(date,
								"yyyy-MM-dd HH:mm:ss"));

						// Moving focus away from the date field on both buttons lets a later tap
						// focus it again and re-run onFocusChange, reopening the picker.
						flightnumber.requestFocus();
						break;
					case Dialog.BUTTON_NEGATIVE:

						date_and_time.setText("");
						flightnumber.requestFocus();

						break;
					}
				}
			} catch (Exception e) {
				// Any failure while reading the picked date is printed and swallowed, leaving the
				// field and OrderDetails as they were.
				e.printStackTrace();
			}
		}
	};

	public void showReminderPicker() {

		// The picker always opens at the current time in the default locale, not at a previously
		// chosen value; both buttons route to dialog_onclick, which tells them apart by the which
		// argument.
		DateTimePickerDialog dtpDialog = new DateTimePickerDialog(getActivity());
		dtpDialog.setIcon(R.drawable.ic_indulo);
		Calendar c = Calendar.getInstance(Locale.getDefault());
		dtpDialog.setDateTime(c);
		dtpDialog.setButton(Dialog.BUTTON_POSITIVE, getActivity().getString(
				R.string.datetimepicker_save), dialog_onclick);
		dtpDialog.setButton(Dialog.BUTTON_NEGATIVE, getActivity().getString(
				R.string.datetimepicker_cancel), dialog_onclick);
		dtpDialog.show();
	}

	public static void hide_keyboard(FragmentActivity ma) {

		// The window is first set to keep the keyboard hidden; the explicit hide call below only
		// runs when some view holds focus, because it needs that view's window token.
		ma.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		InputMethodManager imm = (InputMethodManager) ma
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// check if no view has focus:
		View view = ma.getCurrentFocus();
		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {

		// The keyboard is hidden before either button's work, so toasts and dialogs are not
		// covered by it.
		hide_keyboard(getActivity());

		switch (v.getId()) {

		case R.id.send:

			// Both a non-empty destination and a chosen date are required; if either is missing, a
			// toast is shown and nothing is sent.
			if (where_to.getText().toString().length() < 1
					|| date_and_time.getText().toString().equals("")) {
				ToastUtils
						.showLongToastMessageDown(
								getActivity(),
								getActivity()
										.getString(R.string.send_order_from_airport));
			} else {

				String address_temp = where_to.getText().toString();

				// SendTransferOrder is given only the activity, the fragment manager and "from",
				// so every form value is written to the Global airport_from_* fields before it
				// starts.
				Global.airport_from_terminal = selectedTerminal;
				Global.airport_from_arrived_datetime = date_and_time.getText()
						.toString();
				String orderdatetime[] = date_and_time.getText().toString()
						.split(" ");
				Global.airport_from_order_date = orderdatetime[0];
				Global.airport_from_order_time = orderdatetime[1];
				Global.airport_from_flightnumber = flightnumber.getText()
						.toString();

				Global.airport_from_city_or_country = fromairport.getText()
						.toString();

				Global.airport_from_target_address = address_temp;

				Global.airport_from_passager_num = num_pass.getText()
						.toString();
				Global.airport_from_baggage_num = num_lugg.getText().toString();

				Global.airport_from_table_text = tableName.getText().toString();

				// The coordinates are fixed strings, independent of the selected terminal or any
				// field on the form.
				Global.airport_from_lat = "47.4348252";
				Global.airport_from_lng = "19.2577919";

				// When Global.overHoney is true, the task runs on AsyncTask.THREAD_POOL_EXECUTOR,
				// so it may run alongside other tasks; otherwise execute() uses the default
				// executor, which runs tasks one after another on newer Android versions.
				if (Global.overHoney == true) {
					new SendTransferOrder(getActivity(), getActivity()
							.getSupportFragmentManager(), "from")
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new String[] {});
				} else {
					new SendTransferOrder(getActivity(), getActivity()
							.getSupportFragmentManager(), "from").execute(
							new String[] {});
				}
			}

			break;

		case R.id.fee:
			// Here the toast needs both fields empty: with a destination typed but no date, the
			// fee request still goes ahead.
			if (where_to.getText().toString().length() < 1
					&& date_and_time.getText().toString().equals("")) {
				ToastUtils.showLongToastMessageDown(
						getActivity(),
						getActivity().getString(
								R.string.fee_calculation_toast));
			} else {
				// The flag tells onTaskExecuted that this geocode request came from the fee
				// button; it is cleared there before the result is handled.
				Global.fromFee = true;

				String address_temp = where_to.getText().toString();
				logger.showLog("address_temp: " + address_temp);

				if (Global.overHoney == true) {
					// The address and the selected city are passed in that order; this fragment
					// receives the result through onTaskExecuted.
					new CheckLocationByAddressHungary(getActivity(), this)
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new String[] { address_temp, selectedCity });
				} else {
					new CheckLocationByAddressHungary(getActivity(), this)
							.execute(new String[] { address_temp, selectedCity });
				}

			}
			break;

		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// The action bar is a static field of MainActivity, so the title is set again on each
		// resume in case it was changed while this screen was hidden.
		MainActivity.actionBar
				.setTitle(R.string.actionbar_transfer_from_airport);
	}

	private void showAlertDialog(String value) {

		String fee = getActivity().getString(R.string.fuvardij_text);
		// A value that is null or not a number, for example when the fee request failed, shows an
		// error toast instead.
		float valueNumber;
		try {
			valueNumber = Float.valueOf(value);
		} catch (RuntimeException e) {
			ToastUtils.showLongToastMessageDown(getActivity(), getActivity().getString(R.string.info_error_in_quering_datas));
			return;
		}

		// Worked example: a reply of 10000 with lang "hu" formats as "11000 - 12000 Forint"; a
		// reply of 25 otherwise becomes 27.5 and 30, shown as "27.5 - 30 Euro", because "###.##"
		// keeps at most two decimals and drops trailing zeros.
		if (getResources().getString(R.string.lang).equals("hu")) {
			DecimalFormat df = new DecimalFormat("###");

			String minimum = df.format(valueNumber * 1.10);
			String maximum = df.format(valueNumber * 1.20);

			fee += "Fuvardíj: " + minimum + " - " + maximum + " Forint";
		} else {
			DecimalFormat df = new DecimalFormat("###.##");

			String minimum = df.format(valueNumber * 1.10);
			String maximum = df.format(valueNumber * 1.20);

			fee += "Fuvardíj: " + minimum + " - " + maximum + " Euro";
		}

		alertDialog = new AlertDialog.Builder(getActivity()).create();
		alertDialog.setTitle(getActivity().getString(
				R.string.alertdialog_fee_title));
		alertDialog.setMessage(fee);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
					}
				});
		alertDialog.show();

	}

	@SuppressLint("NewApi")
	@Override
	public void onTaskExecuted(boolean value) {
		// The two flags are checked one after the other rather than as alternatives, so one
		// callback handles both cases if both happen to be set.
		if (Global.fromFee) {
			Global.fromFee = false;
			if (value) {
				// With exactly one match, that address replaces the typed text and the fee is
				// fetched at once; with any other count, the user must pick from a list.
				if (Global.addresses_array.length == 1) {
					where_to.setText(Global.addresses_array[0]);

					new getFee().execute();

				} else {
					setUpListAlertDialog();
					list_dialog.show();
				}
			} else {
				// A failed geocode only writes a log entry; the user sees no message from this
				// branch.
				logger.showLog("Something went wrong");
			}

		}

		if (Global.fromSend) {

			Global.fromSend = false;

			// The same copy into the Global airport_from_* fields as in the send button, done here
			// when Global.fromSend marks the callback as a send.
			Global.airport_from_terminal = selectedTerminal;
			Global.airport_from_arrived_datetime = date_and_time.getText()
					.toString();

			String orderdatetime[] = date_and_time.getText().toString()
					.split(" ");

			Global.airport_from_order_date = orderdatetime[0];
			Global.airport_from_order_time = orderdatetime[1];
			Global.airport_from_flightnumber = flightnumber.getText()
					.toString();

			Global.airport_from_city_or_country = fromairport.getText()
					.toString();

			Global.airport_from_target_address = where_to.getText().toString();

			Global.airport_from_passager_num = num_pass.getText()
					.toString();
			Global.airport_from_baggage_num = num_lugg.getText().toString();

			Global.airport_from_table_text = tableName.getText().toString();

			Global.airport_from_lat = "47.4348252";
			Global.airport_from_lng = "19.2577919";

			if (Global.overHoney == true) {
				new SendTransferOrder(getActivity(), getActivity()
						.getSupportFragmentManager(), "from").executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
			} else {
				new SendTransferOrder(getActivity(), getActivity()
						.getSupportFragmentManager(), "from").execute(new String[] {});
			}

		}

	}

	private void setUpListAlertDialog() {

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
				getActivity());

		alertBuilder.setTitle(getActivity().getString(
				R.string.alert_title_which_address));
		// Each item opens a SelectingAddressClick, which receives the tapped index into the same
		// array.
		alertBuilder.setItems(Global.addresses_array,
				new SelectingAddressClick());
		alertBuilder.setNegativeButton(
				getActivity().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		list_dialog = alertBuilder.create();

	}

	private class SelectingAddressClick implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			logger.showLog("Clicked on item...");

			// Picking an item only replaces the destination text; no fee request is started from
			// here.
			where_to.setText(Global.addresses_array[which]);
		}
	}

	/**
	 * Fetches the fee for the current destination; the server's first response line is kept in the
	 * line field and passed to showAlertDialog.
	 */
	class getFee extends AsyncTask<Void, String, Void> {

		private String line;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Shown before the request starts; it remains until onPostExecute, and the dialog was
			// made non-cancelable in onCreateView.
			pDialog.setMessage("Kalkuláció folyamatban..\nKérjük várjon!");
			pDialog.show();

		}

		protected Void doInBackground(Void... unused) {

			HttpClient httpClient = new DefaultHttpClient();

			String URL = "";

			HttpParams httpParameters = new BasicHttpParams();

			HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
			HttpProtocolParams.setHttpElementCharset(httpParameters, "UTF-8");

			// Global.HTTP_TIMEOUT is applied to both connecting and reading, so a request that
			// hangs stops after at most two such waits.
			int timeoutConnection = Global.HTTP_TIMEOUT;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = Global.HTTP_TIMEOUT;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpConnectionParams.setTcpNoDelay(httpParameters, true);

			// The query is built up relative to Global.API_GETFEE, for example
			// "?type=from&address=...&v=h", and then appended to that base.
			URL += "?type=from";

			String address = where_to.getText().toString().trim();
			try {
				// Worked example: "Andrássy út 1" encodes to "Andr%C3%A1ssy+%C3%BAt+1"; the
				// fallback only swaps spaces for plus signs.
				address = URLEncoder.encode(address, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				address = address.replace(" ", "+");
			}
			URL += "&address=" + address;

			// The same lang resource decides between the forint and the euro formatting in
			// showAlertDialog, so the currency asked for matches the one shown.
			if (getResources().getString(R.string.lang).equals("hu")) {
				URL += "&v=h";
			} else {
				URL += "&v=euro";
			}

			HttpPost postMethod = new HttpPost(Global.API_GETFEE + URL);
			postMethod.setParams(httpParameters);

			try {

				HttpResponse response = httpClient.execute(postMethod);
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						response.getEntity().getContent()));
				// Only the first line of the body is read; if the request fails, line stays null
				// and showAlertDialog shows its error toast.
				line = rd.readLine();

			} catch (IOException e) {
				e.printStackTrace();
			}
			// The connection manager is shut down whether or not the request succeeded, releasing
			// the client created for this single call.
			httpClient.getConnectionManager().shutdown();

			return null;

		}

		protected void onPostExecute(Void unused) {

			// handle the response
			logger.showLog(line);
			// The progress dialog is dismissed before the result dialog or the error toast
			// appears.
			pDialog.dismiss();

			showAlertDialog(line);
		}
	}

}
