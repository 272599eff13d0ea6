/*
 * Lets the user set ride preferences: a passenger count, four on/off switches and a cash or card
 * payment choice, all kept in preferences through PreferencesUtil. onCreateView looks up the
 * views, then loads the saved values and draws them. The switches and the payment button save a
 * new value on every click, while the typed passenger count is saved only when the back control is
 * pressed. Pressing back also hides the keyboard, sets Global.fromSettings and swaps
 * StartOrderScreen into the fragment container on the back stack.
 */
package hu.melvono.itaxiku.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.melvono.itaxiku.MainActivity;
import hu.melvono.itaxiku.R;
import hu.melvono.itaxiku.util.Global;
import hu.melvono.itaxiku.util.PreferencesUtil;

public class OtherSettingsScreen extends BaseFragment implements View.OnClickListener {
	
	private View mainView;
	
	private EditText no_passangers;
	/**
	 * Loaded with a default of 1 and written back only in the back branch of onClick; any int that
	 * parses, including 0 or a negative, is stored as typed.
	 */
	private int number_of_passangers;
	private ImageView slider_aircondition, slider_nonsmoking, slider_kombi, slider_ring, slider_payment_type;
	/**
	 * Screen-side copies of the saved switches; each click replaces one with the value changer
	 * returns, so the field and the stored value stay the same.
	 */
	private boolean aircondition, nonsmoking, kombi, ring;
	/**
	 * Any value other than "cash" is drawn as card, and the next click turns it into "cash".
	 */
	private String payment_type;
	
	private RelativeLayout back;
	private TextView back_text;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mainView = inflater.inflate(R.layout.fragment_other_settings, container, false);
		
		// initViews has to run first, because initDefaultStates writes into the views it looks up
		// and would otherwise hit null fields.
		initViews();
		initDefaultStates();
		
		MainActivity.actionBar.removeAllActions();
		return mainView;
	}
	
	private void initDefaultStates() {
		
		// Switch keys read through savedDataBool are given no default, so their first-run value
		// comes from PreferencesUtil.
		number_of_passangers = PreferencesUtil.savedDataIntegerSettings(getActivity(), "number_of_passangers", 1);
		nonsmoking = PreferencesUtil.savedDataBool(getActivity(), "nonsmoking");
		aircondition = PreferencesUtil.savedDataBool(getActivity(), "aircondition");
		kombi = PreferencesUtil.savedDataBool(getActivity(), "kombi");
		ring = PreferencesUtil.savedDataBool(getActivity(), "ring");
		payment_type = PreferencesUtil.savedDataPayment(getActivity(), "payment_type", "cash");
		
		no_passangers.setText(String.valueOf(number_of_passangers));
		
		setter(nonsmoking, slider_nonsmoking);
		setter(aircondition, slider_aircondition);
		setter(kombi, slider_kombi);
		setter(ring, slider_ring);
		setPaymentmethod();
	}
	
	private void initViews() {
		no_passangers = (EditText) mainView.findViewById(R.id.number_passanger);
		
		slider_aircondition = (ImageView) mainView.findViewById(R.id.sliding_aircondition);
		slider_nonsmoking = (ImageView) mainView.findViewById(R.id.sliding_nonsmoking);
		slider_kombi = (ImageView) mainView.findViewById(R.id.sliding_kombi);
		slider_ring = (ImageView) mainView.findViewById(R.id.sliding_ring);
		slider_payment_type = (ImageView) mainView.findViewById(R.id.button_payment_method);
		
		slider_nonsmoking.setOnClickListener(this);
		slider_aircondition.setOnClickListener(this);
		slider_kombi.setOnClickListener(this);
		slider_ring.setOnClickListener(this);
		slider_payment_type.setOnClickListener(this);
		
		back_text = (TextView) mainView.findViewById(R.id.back_text);
		// On screens under 3.5 inches the back control is labelled with the save text instead of
		// its layout text.
		if(Global.ScreenInInches < 3.5) back_text.setText(R.string.button_text_save);
		back = (RelativeLayout) mainView.findViewById(R.id.back);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sliding_nonsmoking:
			nonsmoking = changer(nonsmoking, slider_nonsmoking, "nonsmoking");
			break;
		case R.id.sliding_aircondition:
			aircondition = changer(aircondition, slider_aircondition, "aircondition");
			break;
		case R.id.sliding_kombi:
			kombi = changer(kombi, slider_kombi, "kombi");
			break;
		case R.id.sliding_ring:
			ring = changer(ring, slider_ring,"ring");
			break;
		case R.id.button_payment_method:
			changePaymentmethod();
			break;
		case R.id.back:
			// Hide keyboard, if its was visible
			hide_keyboard(getActivity());
			// Save the editTexts
			// An empty or unreadable count keeps the one the screen opened with.
			try {
				number_of_passangers = Integer.valueOf(no_passangers.getText().toString());
			} catch (NumberFormatException e) {
			}
			PreferencesUtil.savePrefInt(getActivity(), "number_of_passangers", number_of_passangers);
			// Set settings to true
			Global.fromSettings = true;
			FragmentManager fm = getActivity().getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			StartOrderScreen fragment = new StartOrderScreen();
			ft.replace(R.id.fragment_container, fragment, "STARTORDERSCREEN");
			ft.addToBackStack("StartOrderScreen");
			ft.commit();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Draws the stored choice only; unlike changePaymentmethod it writes nothing.
	 */
	private void setPaymentmethod() {
		Drawable d;
		if(payment_type.equals("cash")) {
			d = getResources().getDrawable(R.drawable.payment_type_cash);
		}else {
			d = getResources().getDrawable(R.drawable.payment_type_card);
		}
		slider_payment_type.setImageDrawable(d);
	}
	
	/**
	 * Flips between "cash" and "card" and saves two keys together: the "payment_type" text and a
	 * "pay_mode" flag that is true for card and false for cash.
	 */
	private void changePaymentmethod() {
		Drawable d;
		if (payment_type.equals("cash")) {
			payment_type = "card";
			PreferencesUtil.savePrefText(getActivity(), "payment_type", "card");
			PreferencesUtil.savePrefBool(getActivity(), "pay_mode", true);
			d = getResources().getDrawable(R.drawable.payment_type_card);
		} else {
			payment_type = "cash";
			PreferencesUtil.savePrefText(getActivity(), "payment_type", "cash");
			PreferencesUtil.savePrefBool(getActivity(), "pay_mode", false);
			d = getResources().getDrawable(R.drawable.payment_type_cash);
		}
		slider_payment_type.setImageDrawable(d);
	}
	
	/**
	 * Draws the on or off image for a switch without saving anything; used when the screen opens.
	 */
	private void setter(boolean currentBool, ImageView image) {
		Drawable d;
		if(currentBool) {
			d = getResources().getDrawable(R.drawable.sliding_button_on);
		}else {
			d = getResources().getDrawable(R.drawable.sliding_button_off);
		}
		image.setImageDrawable(d);
	}
	
	/**
	 * Flips the value, saves it under key and redraws the image. For example, with nonsmoking
	 * false a click saves true under "nonsmoking", shows the on image and returns true for the
	 * caller to store.
	 */
	private boolean changer(boolean currentBool, ImageView image, String key) {
		boolean b = false;
		Drawable d;
		if(currentBool) {
			b = false;
			PreferencesUtil.savePrefBool(getActivity(), key, false);
			d = getResources().getDrawable(R.drawable.sliding_button_off);
		}else {
			b = true;
			PreferencesUtil.savePrefBool(getActivity(), key, true);
			d = getResources().getDrawable(R.drawable.sliding_button_on);
		}
		image.setImageDrawable(d);
		return b;
	}
	
	/**
	 * Setting SOFT_INPUT_STATE_ALWAYS_HIDDEN affects the whole window, while
	 * hideSoftInputFromWindow closes a keyboard that is already open; it needs the focused view's
	 * token, so with nothing focused only the mode is set.
	 */
	public static void hide_keyboard(FragmentActivity ma) {
		ma.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		InputMethodManager inputMethodManager = (InputMethodManager) ma
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// check if no view has focus:
		View cur_focus = ma.getCurrentFocus();
		if (cur_focus != null)
			inputMethodManager.hideSoftInputFromWindow(cur_focus
					.getWindowToken(), 0);
	}
	
}
