/*
 * Second registration step, where the user either enters the activation code or puts activation
 * off. onClick hides the keyboard first. It then either validates the code and starts ActivatePin,
 * or records the account as not activated and calls loginUser directly. ActivatePin posts the code
 * with the userId saved by RegistrationScreenStep1; on a positive answer it records activation,
 * rebuilds the MainActivity navigation menu and logs in. loginUser marks the user as logged in and
 * swaps to StartOrderScreen, and every path shares the preferences and editor from onCreate.
 */
package hu.melvono.itaxiku.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import hu.melvono.itaxiku.MainActivity;
import hu.melvono.itaxiku.R;
import hu.melvono.itaxiku.util.Global;
import hu.melvono.itaxiku.util.PreferencesUtil;
import hu.melvono.itaxiku.util.SpecLogger;
import hu.melvono.itaxiku.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Activation fragment
 * 
 */
@SuppressLint("NewApi")
public class RegistrationScreenStep2 extends BaseFragment implements
		View.OnClickListener {

	private EditText code;
	private View mainView;

	private SharedPreferences.Editor editor;
	private SharedPreferences preferences;
	private SpecLogger logger;

	FrameLayout activation_now;
	FrameLayout activation_later;

	/**
	 * Fragment creation lifecycle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		preferences = getActivity().getSharedPreferences("iTaxiku",
				Activity.MODE_PRIVATE);
		editor = preferences.edit();

		logger = new SpecLogger(getClass().getSimpleName());

		super.onCreate(savedInstanceState);
	}

	/**
	 * Send the push id and the device id to the installation service
	 */
	private void saveInstallationData(String pid) {

		// Nothing is sent when Util.isOnline is false. The pid and device id travel in the query
		// string, and the form body carries only the fixed pair "A"="A". The first response line
		// is read and discarded, and the finally block shuts the client down on every path,
		// including the early returns.
		if (Util.isOnline(getActivity())) {

			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... arg0) {

					HttpClient client = new DefaultHttpClient();
					HttpParams httpParameters = client.getParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							Global.HTTP_TIMEOUT);
					HttpConnectionParams.setSoTimeout(httpParameters, Global.HTTP_TIMEOUT);
					HttpConnectionParams.setTcpNoDelay(httpParameters, true);

					String android_id = Settings.Secure.getString(getActivity()
							.getContentResolver(), Settings.Secure.ANDROID_ID);

					String url = "http://registry.example/mobil_app/saveinstallation.php?pid=" + pid
							+ "&deviceid=" + android_id;

					Log.d("Debug", url);
					HttpPost post = new HttpPost(url);
					List<NameValuePair> param = new ArrayList<NameValuePair>(1);
					param.add(new BasicNameValuePair("A", "A"));
					try {
						post.setEntity(new UrlEncodedFormEntity(param));
						HttpResponse response = null;
						response = client.execute(post);
						BufferedReader in = new BufferedReader(
								new InputStreamReader(response.getEntity()
										.getContent()));
						in.readLine();
						return null;

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						return null;
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						return null;
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					} finally {
						client.getConnectionManager().shutdown();
					}

				}

			}.execute();
		}
	}

	/**
	 * Hide the keyboard
	 */
	public static void hide_keyboard(FragmentActivity ma) {
		// The window is first set to keep the keyboard hidden. The keyboard is then closed through
		// the focused view's window token; when nothing has focus, only the mode change applies.
		ma.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		InputMethodManager imm = (InputMethodManager) ma
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Find the currently focused view, so we can grab the correct window
		// token from it.
		View view = ma.getCurrentFocus();
		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

	}

	/**
	 * Create the fragment view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		mainView = inflater.inflate(R.layout.fragment_registration_step_2,
				container, false);

		// The default is true, so a missing "activated" key takes the first branch; only an
		// explicitly stored false clears the action bar actions.
		if (preferences.getBoolean("activated", true)) {
			MainActivity.sm.setEnabled(false);
		} else {
			MainActivity.actionBar.removeAllActions();
		}

		code = (EditText) mainView.findViewById(R.id.check_code);
		activation_now = (FrameLayout) mainView
				.findViewById(R.id.activation_now);
		activation_later = (FrameLayout) mainView
				.findViewById(R.id.activation_later);

		activation_now.setOnClickListener(this);
		activation_later.setOnClickListener(this);

		return mainView;
	}

	/**
	 * Handle the click event
	 */
	@Override
	public void onClick(View v) {

		hide_keyboard(getActivity());

		if (v.getId() == R.id.activation_now) {

			if (!checkCode()) {

				// When Global.overHoney is set, the task runs on the shared thread pool rather
				// than the default executor.
				if (Global.overHoney) {
					new ActivatePin().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				} else {
					new ActivatePin().execute();
				}
			}
		}

		if (v.getId() == R.id.activation_later) {

			// Postponing activation commits activated=false and clears Global.full_activation
			// before logging in, so later screens see a partly activated account.
			Global.full_activation = false;
			editor.putBoolean("activated", false);
			editor.commit();
			loginUser();

		}

	}

	/**
	 * Check the code
	 * 
	 * @return - The code field is empty
	 */
	private boolean checkCode() {
		boolean hasError = false;

		// Only emptiness is checked here; any non-empty code is sent to the server for validation.
		if (code.getText().toString().length() == 0) {
			Toast.makeText(
					getActivity(),
					R.string.toast_activation_code_provided_by_sms_has_to_be_entered,
					Toast.LENGTH_SHORT).show();

			hasError = true;
		}

		return hasError;
	}

	/**
	 * Login the user
	 */
	private void loginUser() {

		// User is logged in now
		editor.putBoolean("is_user_logged_in", true);

		// Commits synchronously, which also writes any value still pending on the shared editor,
		// before navigation starts.
		editor.commit();

		StartOrderScreen order = new StartOrderScreen();
		android.support.v4.app.FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();
		FragmentTransaction fT = fragmentManager.beginTransaction();
		fT.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.popenter,
				R.anim.popexit);
		fT.replace(R.id.fragment_container, order, "StartOrderScreen");
		fT.addToBackStack("StartOrderScreen");
		fT.commit();

	}

	/**
	 * Send the pin code to the service to activate it
	 * 
	 */
	class ActivatePin extends AsyncTask<Void, String, Void> {

		/**
		 * Set on the background thread from the first response line; it stays null when the
		 * request threw.
		 */
		private String line;

		@Override
		protected Void doInBackground(Void... arg0) {

			HttpClient client = new DefaultHttpClient();
			HttpParams httpParameters = client.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, Global.HTTP_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, Global.HTTP_TIMEOUT);
			HttpConnectionParams.setTcpNoDelay(httpParameters, true);

			HttpPost httppost = new HttpPost(Global.API_PIN_ACTIVATION);
			try {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						1);

				nameValuePairs.add(new BasicNameValuePair("pincode", code
						.getText().toString()));
				// The userId saved by RegistrationScreenStep1 is sent; if that key is absent, the
				// pair's value is null.
				nameValuePairs.add(new BasicNameValuePair("user_id",
						preferences.getString("userId", null)));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = null;

				response = client.execute(httppost);
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						response.getEntity().getContent()));

				line = rd.readLine();

			} catch (IOException e) {
				e.printStackTrace();
			}
			client.getConnectionManager().shutdown();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The screen's activity is gone: there is nothing to show.
			if (getActivity() == null)
				return;

			// No answer or "0" means a failed activation
			if (line == null || line.equals("0")) {
				Toast.makeText(getActivity(),
						R.string.toast_unsuccessfull_activation,
						Toast.LENGTH_SHORT).show();
				PreferencesUtil.savePrefBool(getActivity(), "activated", false);
			} else {
				// Activation was successful from this moment
				Toast.makeText(getActivity(),
						R.string.toast_sucessfull_activation,
						Toast.LENGTH_SHORT).show();
				PreferencesUtil.savePrefBool(getActivity(), "activated", true);
				// This put is not committed here; the commit in loginUser, called below, writes
				// it.
				editor.putBoolean("activated", true);

				//Reload the navigation menu
				
				MainActivity mA = (MainActivity) getActivity();
				// The cast assumes the hosting activity is MainActivity. Rebuilding the menu
				// before loginUser lets the menu reflect the new activated state.
				mA.setupNavigationMenu();
				
				loginUser();
			}

		}
	}

}
