/*
 * Collects the first registration step's fields, checks them on the device and, only when every
 * check passes, posts them to Global.API_REG on a background task. onCreateView wires the continue
 * button to onClick, which runs checkForm and starts RegisterUser only on a clean form.
 * RegisterUser keeps the first response line in a field that onPostExecute reads on the UI thread.
 * Based on that line, it either goes back with an error toast or saves the user id, email and
 * hashed password and moves on to RegistrationScreenStep2. The preferences and editor set up in
 * onCreate must exist before any of these run.
 */
package hu.melvono.itaxiku.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import hu.melvono.itaxiku.MainActivity;
import hu.melvono.itaxiku.R;
import hu.melvono.itaxiku.util.Global;
import hu.melvono.itaxiku.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RegistrationScreenStep1 extends BaseFragment implements
		View.OnClickListener {

	private EditText _name;
	private EditText _email;
	private EditText _pass1;
	private EditText _pass2;
	private EditText _phoneNumber;
	private Spinner _prephone;
	private TextView _continue_on;

	private boolean error;
	private String errorMessage;

	private View mainView;

	/**
	 * One editor is reused for every write; values reach storage only when commit is called.
	 */
	private SharedPreferences.Editor editor;
	private SharedPreferences preferences;

	/**
	 * Fragment creation lifecycle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Opens the private "iTaxiku" preferences file, which RegistrationScreenStep2 also opens
		// to read the saved userId.
		preferences = getActivity().getSharedPreferences("iTaxiku",
				Activity.MODE_PRIVATE);
		editor = preferences.edit();

		super.onCreate(savedInstanceState);
		
	}

	/**
	 * Create the fragment view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		mainView = inflater.inflate(R.layout.fragment_registration_step_1,
				container, false);

		MainActivity.sm.setEnabled(false);

		_name = (EditText) mainView.findViewById(R.id.name);
		_email = (EditText) mainView.findViewById(R.id.email);
		_pass1 = (EditText) mainView.findViewById(R.id.pass1);
		_pass2 = (EditText) mainView.findViewById(R.id.pass2);
		_phoneNumber = (EditText) mainView.findViewById(R.id.phonenumber);
		_prephone = (Spinner) mainView.findViewById(R.id.prephonenumber);

		_prephone
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// The spinner's first child is the view showing the current selection; it
						// is recoloured to opaque black each time an item is picked.
						TextView text = (TextView) parent.getChildAt(0);
						text.setTextColor(0xff000000);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		_continue_on = (TextView) mainView.findViewById(R.id.continue_on);
		_continue_on.setOnClickListener(this);

		return mainView;
	}

	/**
	 * Fills the form with fixed values. The email takes a counter from preferences key "int",
	 * which starts at 11 when absent, and the counter is then incremented and committed.
	 * Successive calls therefore give tester11, then tester12 and so on.
	 */
	private void setupTestData() {
		int i = preferences.getInt("int", 11);

		_name.setText("Tester");
		_email.setText("tester" + i + "@mail.example");
		_pass1.setText("poi");
		_pass2.setText("poi");
		_phoneNumber.setText("1231234");

		i++;
		editor.putInt("int", i);
		editor.commit();

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.continue_on:

			// checkForm returns true when it found problems, so the request is sent only when it
			// returns false.
			if (!checkForm()) {
				new RegisterUser().execute();
			}

		default:
			break;
		}

	}

	/**
	 * Registration form check
	 * 
	 * @return - Has error on the form
	 */
	private boolean checkForm() {

		// Every field is checked and each message is appended with a newline, so one toast lists
		// all problems at once. The error flag and message are reset first so an earlier attempt's
		// messages do not carry over.
		boolean hasError = false;
		errorMessage = "";
		error = false;

		// Check for name
		if (_name.getText().toString().length() == 0) {
			error = true;
			errorMessage += getActivity().getString(
					R.string.name_field_must_be_filled) + "\n";
		}

		// Check for email
		if (_email.getText().toString().length() == 0) {
			error = true;
			errorMessage += getActivity().getString(
					R.string.email_filed_must_be_filled) + "\n";
		} else if (!Util.isEmailValid(_email.getText().toString())) {
			error = true;
			errorMessage += getActivity().getString(
					R.string.email_address_is_not_valid) + "\n";
		}

		// Check for Phonenumber
		if (_phoneNumber.getText().toString().length() == 0) {
			error = true;
			errorMessage += getActivity().getString(
					R.string.phone_number_filed_must_be_filled) + "\n";
		} else if (_phoneNumber.getText().toString().length() != 7) {
			error = true;
			errorMessage += getActivity().getString(
					R.string.phone_number_is_7_char) + "\n";
		}

		// Check for password 1
		if (_pass1.getText().toString().length() == 0) {
			// The password checks are chained. A missing repeat is reported only when the first
			// password is filled, and a mismatch is reported only when both are filled.
			error = true;
			errorMessage += getActivity().getString(
					R.string.password_field_must_be_filled) + "\n";
		} else if (_pass2.getText().toString().length() == 0) {
			// Check for password 2
			error = true;
			errorMessage += getActivity().getString(
					R.string.password_again_field_must_be_filled) + "\n";

		} else if (!_pass2.getText().toString()
				.equals(_pass1.getText().toString())) {
			// Check for passwords equality
			error = true;
			errorMessage += getActivity().getString(
					R.string.two_passwords_are_not_equal) + "\n";
		}

		// Print any error
		if (error) {
			Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG)
					.show();
			hasError = true;
		}
		return hasError;

	}

	/**
	 * Send the registration data to the server
	 */
	class RegisterUser extends AsyncTask<Void, String, Void> {

		/**
		 * Written on the background thread and read in onPostExecute. It stays null when the
		 * request threw or the body was empty.
		 */
		private String line;

		@Override
		protected Void doInBackground(Void... arg0) {

			HttpClient client = new DefaultHttpClient();
			HttpParams httpParameters = client.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, Global.HTTP_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, Global.HTTP_TIMEOUT);
			HttpConnectionParams.setTcpNoDelay(httpParameters, true);

			HttpPost httppost = new HttpPost(Global.API_REG);
			try {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						1);

				// The device id, stored push id and device model are sent alongside the form so
				// the server can tie the account to this device.
				String android_id = Settings.Secure.getString(getActivity()
						.getContentResolver(), Settings.Secure.ANDROID_ID);

				nameValuePairs.add(new BasicNameValuePair("deviceid", android_id));
				nameValuePairs.add(new BasicNameValuePair("pushid", Util
						.getSavedDataString(getActivity(), "pushregid")));
				nameValuePairs.add(new BasicNameValuePair("devicemodel",
						Global.device_model));
				nameValuePairs.add(new BasicNameValuePair("name", _name.getText()
						.toString()));
				nameValuePairs.add(new BasicNameValuePair("email", _email
						.getText().toString()));
				// The password is sent after passing it through Util.md5, and the same call is
				// repeated when the value is saved in onPostExecute.
				nameValuePairs.add(new BasicNameValuePair("pass", Util.md5(_pass1
						.getText().toString())));
				// The phone is the fixed prefix "0036", then the selected spinner item, then the
				// typed digits. For example, item "30" and number "1234567" give "0036301234567".
				nameValuePairs.add(new BasicNameValuePair("phone", "0036"
						+ _prephone.getSelectedItem().toString()
						+ _phoneNumber.getText().toString()));
				// The form body is encoded as ISO-8859-2, so accented characters in the name are
				// sent in that charset.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "ISO-8859-2"));

				HttpResponse response = null;

				response = client.execute(httppost);

				BufferedReader rd = new BufferedReader(new InputStreamReader(
						response.getEntity().getContent()));
				

				// Only the first line of the response body is used as the result.
				line = rd.readLine();
				Log.d(hu.melvono.itaxiku.util.Settings.tag, "Line: " + line);

				Log.d("Debug", line.toString());

			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Runs after both the success path and the caught exceptions, releasing the client's
			// connections.
			client.getConnectionManager().shutdown();
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {

			// The response is the new user id,
			// "0" means a failed registration

			if (line != null) {

				// Tell the user about a failed registration
				if (line.equals("0")) {

					// Going back before showing the toast leaves this step after a failed
					// registration.
					getActivity().onBackPressed();
					Toast.makeText(
							getActivity(),
							R.string.not_successcul_registration_please_call_support,
							Toast.LENGTH_SHORT).show();

				}
				// The email address is already registered
				else if (line.equals("999999999999999")) {

					getActivity().onBackPressed();
					Toast.makeText(
							getActivity(),
							getActivity().getString(
									R.string.this_email_has_been_already_registered),
							Toast.LENGTH_LONG).show();

				} else {
					// Successfully registration
					Toast.makeText(
							getActivity(),
							getActivity().getString(
									R.string.successful_registration),
							Toast.LENGTH_SHORT).show();

					// The response line is stored as userId, which RegistrationScreenStep2 sends
					// as user_id when activating.
					editor.putString("userId", line);
					editor.putString("email", _email.getText().toString());
					editor.putString("pass", Util.md5(_pass1.getText()
							.toString()));

					editor.commit();

					RegistrationScreenStep2 reg2 = new RegistrationScreenStep2();
					android.support.v4.app.FragmentManager fragmentManager = getActivity()
							.getSupportFragmentManager();
					FragmentTransaction fT = fragmentManager.beginTransaction();
					fT.setCustomAnimations(R.anim.enter, R.anim.exit,
							R.anim.popenter, R.anim.popexit);
					fT.replace(R.id.fragment_container, reg2,
							"RegistrationScreenStep2");
					// Adding to the back stack lets the back button return to this form from step
					// 2.
					fT.addToBackStack("RegistrationScreenStep2");
					fT.commit();

				}

			}
			// if there is no response
			else {
				getActivity().onBackPressed();
				Toast.makeText(
						getActivity(),
						R.string.not_successcul_registration_please_call_support,
						Toast.LENGTH_SHORT).show();
			}

		}

	}

}
