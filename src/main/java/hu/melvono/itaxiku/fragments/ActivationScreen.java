/*
 * Shows the activation screen, where the user types the code received by SMS or asks for the SMS
 * to be sent again. The activate button checks that the field is not empty, then runs ActivatePin
 * with the shared preferences and this fragment as its listener. The resend button runs
 * GetPinSMSAgain. ActivatePin's result comes back through onTaskExecuted: on success the user is
 * marked logged in and activated, StartOrderScreen replaces this screen and the navigation menu is
 * rebuilt; on failure a toast is shown and "activated" is stored as false.
 */
package hu.melvono.itaxiku.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import hu.melvono.itaxiku.asynctasks.ActivatePin;
import hu.melvono.itaxiku.asynctasks.GetPinSMSAgain;
import hu.melvono.itaxiku.util.Global;
import hu.melvono.itaxiku.util.PreferencesUtil;
import hu.melvono.itaxiu.interfaces.OnTaskExecutedListener;

@SuppressLint("NewApi")
public class ActivationScreen extends BaseFragment implements
		View.OnClickListener, OnTaskExecutedListener {
	/**
	 * Opened in onCreate, so onCreateView and loginUser depend on onCreate having run first.
	 */
	private SharedPreferences preferences;
	/**
	 * Shared editor used by loginUser to write both login flags in one commit.
	 */
	private SharedPreferences.Editor editor;
	private FrameLayout activate, send_sms;
	private EditText code;
	private View mainView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = getActivity().getSharedPreferences("iTaxiku",
				Activity.MODE_PRIVATE);
		editor = preferences.edit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mainView = inflater.inflate(R.layout.fragment_activation, container,
				false);
		// A missing "activated" key counts as true, so MainActivity.sm.setEnabled(false) is
		// called; only an explicit false clears the action bar actions instead.
		if (preferences.getBoolean("activated", true))
			MainActivity.sm.setEnabled(false);
		else
			MainActivity.actionBar.removeAllActions();
		code = (EditText) mainView.findViewById(R.id.check_code);
		activate = (FrameLayout) mainView.findViewById(R.id.activation_now);
		send_sms = (FrameLayout) mainView.findViewById(R.id.send_sms);
		activate.setOnClickListener(this);
		send_sms.setOnClickListener(this);

		return mainView;
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before either action, so a toast or the next screen is not
		// covered by it.
		hide_keyboard(getActivity());
		if (v.getId() == R.id.activation_now) {
			// checkCode returns true when the field is empty, which here means "stop", not "code
			// is valid".
			if (checkCode())
				return;

			// When Global.overHoney is set, the task is run on the thread pool executor so it does
			// not queue behind other AsyncTasks; otherwise plain execute is used.
			if (Global.overHoney)
				new ActivatePin(preferences, this).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						code.getText().toString());
			else
				new ActivatePin(preferences, this)
						.execute(code.getText().toString());
		}
		// Checked separately, not with else; the two ids differ, so at most one branch runs per
		// click.
		if (v.getId() == R.id.send_sms) {
			if (Global.overHoney)
				new GetPinSMSAgain(getActivity()).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			else
				new GetPinSMSAgain(getActivity()).execute();
		}
	}

	/**
	 * Static so any FragmentActivity can use it. It first sets the window's soft input mode so the
	 * keyboard stays hidden when focus returns, then hides it from the focused view; with no
	 * focused view only the mode changes.
	 */
	public static void hide_keyboard(FragmentActivity activity) {
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		View cur_focus = activity.getCurrentFocus();
		if (cur_focus != null) {
			inputMethodManager.hideSoftInputFromWindow(cur_focus
					.getWindowToken(), 0);
		}
	}

	private boolean checkCode() {
		boolean result = false;
		// Only an empty string is rejected; a code of spaces passes and is sent as typed.
		if (code.getText().toString().length() == 0) {
			Toast.makeText(getActivity(),
					R.string.toast_activation_code_provided_by_sms_has_to_be_entered,
					Toast.LENGTH_SHORT).show();
			result = true;
		}
		return result;
	}

	/**
	 * Stores both flags before switching screens, then replaces the fragment container with
	 * StartOrderScreen. The back stack entry lets Back return to this screen.
	 */
	private void loginUser() {
		editor.putBoolean("is_user_logged_in", true);
		editor.putBoolean("activated", true);
		// commit writes synchronously, so the flags are saved before the transaction starts.
		editor.commit();

		StartOrderScreen order = new StartOrderScreen();

		FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();
		FragmentTransaction fT = fragmentManager.beginTransaction();
		fT.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.popenter,
				R.anim.popexit);
		fT.replace(R.id.fragment_container, order, "StartOrderScreen");
		fT.addToBackStack("StartOrderScreen");
		fT.commit();
	}

	@Override
	public void onTaskExecuted(boolean success) {
		// The screen's activity is gone: there is nothing to show.
		if (getActivity() == null)
			return;
		if (!success) {
			Toast.makeText(getActivity(), R.string.toast_unsuccessfull_activation,
					Toast.LENGTH_SHORT).show();
			PreferencesUtil.savePrefBool(getActivity(), "activated", false);
		} else {
			loginUser();
			Toast.makeText(getActivity(), R.string.toast_sucessfull_activation,
					Toast.LENGTH_SHORT).show();
			PreferencesUtil.savePrefBool(getActivity(), "activated", true);
			// The cast requires the host activity to be MainActivity.
			MainActivity mA = (MainActivity) getActivity();
			mA.setupNavigationMenu();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on every resume, so the title is restored when this screen comes back from the back
		// stack.
		MainActivity.actionBar.setTitle(R.string.actionbar_activation);
	}
}
