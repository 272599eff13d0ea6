/*
 * Shows the login form and sends the entered credentials to the login endpoint, or opens the
 * registration or new-password screen. onCreateView binds every clickable view to the single
 * onClick dispatcher and turns the sliding menu off. The login branch checks both fields before it
 * starts loginUser. That task reads one response line in doInBackground, then parses it on the
 * main thread in onPostExecute as "userId#activated". On success it saves the user through the
 * editor obtained in onCreateView, turns sliding back on, swaps in StartOrderScreen and rebuilds
 * the navigation menu.
 */
package hu.melvono.itaxiku.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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

/**
 * 
 * @brief Bejelentkező képernyő Loginnal, és regisztrálás menüpont elérése. 
 *
 */
public class LogInScreen extends BaseFragment implements View.OnClickListener {

	private Button login, toregistration;
	private Button newpass;
	private EditText email, pass;
	private View mainView;
	private TextView continue_to;
	
	private SpecLogger logger = new SpecLogger ("LoginScreen");
	/**
	 * Both are set in onCreateView and used by loginUser.onPostExecute, so a login can only finish
	 * after the view has been created.
	 */
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor ;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView (inflater, container, savedInstanceState);
		// The "iTaxiku" file is the same one OrdersScreen reads the saved userId from.
		preferences = getActivity ().getSharedPreferences ("iTaxiku", Context.MODE_PRIVATE);
		editor = preferences.edit ();
		
		// Sliding stays off while logged out and is turned back on in onPostExecute only after a
		// successful login.
		MainActivity.sm.setEnabled(false);
		
		mainView = inflater.inflate (R.layout.fragment_entrance, container, false);
		email = (EditText) mainView.findViewById(R.id.email);
		pass = (EditText) mainView.findViewById(R.id.pass);
		
		continue_to = (TextView) mainView.findViewById(R.id.continue_to);
		continue_to.setOnClickListener(this);
		
		login = (Button) mainView.findViewById(R.id.login);
		login.setOnClickListener(this);
		
		toregistration = (Button) mainView.findViewById (R.id.toregistration);
		toregistration.setOnClickListener(this);
		
		newpass = (Button) mainView.findViewById (R.id.newpass);
		newpass.setOnClickListener (this);

		// Clears any actions left by the previous screen, so the login screen shows none.
		MainActivity.actionBar.removeAllActions();
		return mainView;
	}

	/**
	 * 
	 * @brief Gombok onClick eventumanak implementalasa.
	 * @param v Azon elem aminek a viewja megkapta a click eventet.
	 */
	@Override
	public void onClick (View v) {	
		switch (v.getId()) {
		// The continue_to text falls through to the registration case, so both views open
		// RegistrationScreenStep1.
		case R.id.continue_to:
		case R.id.toregistration:
			RegistrationScreenStep1 regScreen = new RegistrationScreenStep1();
			FragmentManager manager = getActivity().getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.popenter, R.anim.popexit);
			transaction.replace(R.id.fragment_container, regScreen);
			// Putting the transaction on the back stack lets Back return to this login screen.
			transaction.addToBackStack("RegistrationScreenStep1");
			transaction.commit();
			break;
		case R.id.login:
			// The keyboard is hidden below on both paths, whether the request starts or the
			// warning toast is shown.
			if (checkInput()) {
				new loginUser().execute();
			} else {
				Toast.makeText(getActivity(), R.string.toast_to_enter_please_fill_out_the_fields, Toast.LENGTH_SHORT).show();
			}
			//Szoftveres billentyuzet elrejtese
			final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			break;
		case R.id.newpass:
			AskNewPass newpass = new AskNewPass();
			FragmentManager newPassManager = getActivity().getSupportFragmentManager();
			FragmentTransaction newPass_trans = newPassManager.beginTransaction();
			newPass_trans.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.popenter, R.anim.popexit);
			newPass_trans.replace(R.id.fragment_container, newpass);
			newPass_trans.addToBackStack("AskNewPass");
			newPass_trans.commit();
			break;
		}
	}
	
	/**
	 * 
	 * @brief Ellenorzi, hogy valoban ki lettek e toltve a kotelezo mezok
	 * @return Ha minden mezo ki van toltve, true-t ad vissza, ellenkezo esetben false.
	 */
	private boolean checkInput(){
		// Only the length is checked, so a field holding just a space counts as filled in.
		if (email.getText().toString().length()>0 &&
				pass.getText().toString().length()>0){
			return true;
		}
		return false;
	}
	
	/**
	 * Written on the background thread in doInBackground and read in onPostExecute, which runs
	 * after it, so the saved values match what was posted.
	 */
	private String _email, _pass;
	/**
	 * 
	 * @brief Feladata, hogy eltarolja a megfelelo auth adatokat 
	 * es atadja azt a kov vezerloje (MainActivity) reszere.
	 *
	 */
	class loginUser extends AsyncTask<Void, String, Void> {
		/**
		 * Holds the first response line, or stays null when the request throws IOException.
		 */
		private String line;
		
		@Override
		protected Void doInBackground (Void... unused){
			HttpClient client;
			client = new DefaultHttpClient ();
			
			HttpParams httpParameters = client.getParams ();

			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used.
			HttpConnectionParams.setConnectionTimeout (httpParameters, Global.HTTP_TIMEOUT);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout (httpParameters, Global.HTTP_TIMEOUT);
			// TCP_NODELAY sends the small form body without waiting to batch it.
			HttpConnectionParams.setTcpNoDelay (httpParameters, true);

			HttpPost post = new HttpPost(Global.API_LOGIN);

			try{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	            nameValuePairs.add(new BasicNameValuePair("email", email.getText().toString()));
	            // The password is sent as the Util.md5 digest, and the same digest is later stored
	            // under "pass" instead of the typed text.
	            nameValuePairs.add(new BasicNameValuePair("pass", Util.md5(pass.getText().toString())));

	            _email = email.getText().toString();
	            _pass = Util.md5(pass.getText().toString());
	            logger.showLog("_email: "+_email);
	            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				
				// Only the first line of the body is read, and the rest is ignored.
				HttpResponse response = client.execute(post);
				BufferedReader rd = new BufferedReader (new InputStreamReader (response.getEntity ().getContent ()));
				
				line = rd.readLine ();
				logger.showLog("POST: " + line);
			} catch (IOException e) {
				// After an IOException, line stays null, and onPostExecute handles that as a
				// failed login.
				e.printStackTrace ();
			}
			// Sits after the try/catch so the connection manager is shut down after both a normal
			// and an IOException path.
			client.getConnectionManager ().shutdown ();
			return null;
		}
		
		@Override
		protected void onPostExecute (Void unused){
			// A missing or '#'-free response becomes "0#0", which takes the failure branch. For
			// example, "error" becomes "0#0", then splits to ["0","0"], and result[0] is "0".
			if (line == null)
				line = "0#0";
			if (!line.contains("#")) {
				line = "0#0";
			}
			
			String[] result = line.split("#");
			if (result[0].equals("0")) {
				// The raw response is appended to the failure message, e.g. the toast text plus
				// "0#0".
				Toast.makeText(getActivity(), getResources().getString(R.string.toast_not_successfull_entrance) + line, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), getResources().getString(R.string.toast_successful_entrance), Toast.LENGTH_SHORT).show();
				// For a response "42#1", the stored userId is "42".
				editor.putString("userId", result[0]);
				// Only "0" means not activated, so both "42#1" and "42#2" store true.
				if (result[1].equals ("0")) {
					editor.putBoolean ("activated", false);
					// The flag is written both to the "iTaxiku" file through the editor and
					// through PreferencesUtil.savePrefBool.
					PreferencesUtil.savePrefBool(getActivity(),  "activated", false);
				}
				else {
					editor.putBoolean ("activated", true);
					PreferencesUtil.savePrefBool(getActivity(), "activated", true);
				}
				editor.putString ("email", _email);
				editor.putString ("pass", _pass);
				editor.putBoolean("is_user_logged_in", true);
				// commit writes the keys before the next screen is built, so later readers of
				// userId and is_user_logged_in see the new login.
				editor.commit();
				
				MainActivity.sm.setSlidingEnabled(true);
				
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction fT = fragmentManager.beginTransaction();
				
				StartOrderScreen ms = new StartOrderScreen();
				
				fT.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.popenter, R.anim.popexit);
				// The "StartOrderScreen" tag allows the fragment to be looked up by name later.
				fT.replace(R.id.fragment_container, ms, "StartOrderScreen");
				fT.addToBackStack ("StartOrderScreen");

				fT.commit();
			
				MainActivity mA = (MainActivity) getActivity();
				// Runs after the preferences are committed, so anything the menu reads from them
				// sees the new login.
				mA.setupNavigationMenu();
			}
		}
	}
	
	

}
