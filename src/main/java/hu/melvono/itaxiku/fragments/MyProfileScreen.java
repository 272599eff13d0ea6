/*
 * Shows the user's profile, fills it from the server and sends edits back. onCreateView sets up
 * the action bar and starts GetProfile with this fragment as listener. onTaskExecuted then copies
 * the values held by the static User model into the fields, or shows an error text. Saving first
 * runs checkFieldPopulation, whose numeric result decides between starting SaveProfile and showing
 * a toast. When Global.overHoney is set, both tasks use the thread pool executor instead of the
 * default execute.
 */
package hu.melvono.itaxiku.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import hu.melvono.itaxiku.MainActivity;
import hu.melvono.itaxiku.R;
import hu.melvono.itaxiku.asynctasks.GetProfile;
import hu.melvono.itaxiku.asynctasks.SaveProfile;
import hu.melvono.itaxiku.models.User;
import hu.melvono.itaxiku.util.Blank;
import hu.melvono.itaxiku.util.Global;
import hu.melvono.itaxiku.util.NavigationMenu;
import hu.melvono.itaxiku.util.SpecLogger;
import hu.melvono.itaxiku.util.Util;
import hu.melvono.itaxiu.interfaces.OnTaskExecutedListener;

/**
 * 
 * @brief Profilkezelő képernyő megjelenítésére szolgál.
 * Asynctaskokon keresztül történik az lekérdezés szerver felé, majd az egyes viewba amennyiben szükséges beírás. 
 *
 */
@SuppressLint("NewApi")
public class MyProfileScreen extends BaseFragment implements View.OnClickListener, OnTaskExecutedListener{

	private TextView regdate, save, info;
	private Button save_button;
	private View mainView;
	private EditText name, email, phone, pass1, pass2;
	
	private SpecLogger logger = new SpecLogger("MyProfileScreen");
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView (inflater, container, savedInstanceState);
		mainView = inflater.inflate(R.layout.fragment_profile, container, false);
		
		MainActivity.actionBar.removeAllActions();

		MainActivity.actionBar.setHomeAction(new NavigationMenu(getActivity()));
		MainActivity.actionBar.addAction(new Blank());
		
		// With overHoney, executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run alongside
		// other AsyncTasks instead of waiting in the default queue.
		if (Global.overHoney)
			new GetProfile(getActivity(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new GetProfile(getActivity(), this).execute();
		
		name = (EditText) mainView.findViewById(R.id.name);
		email = (EditText) mainView.findViewById(R.id.email);
		phone = (EditText) mainView.findViewById(R.id.phonenumber);
		pass1 = (EditText) mainView.findViewById(R.id.pass1);
		pass2 = (EditText) mainView.findViewById(R.id.pass2);
		regdate = (TextView) mainView.findViewById (R.id.regdate);
		save = (TextView) mainView.findViewById (R.id.save);
		info = (TextView) mainView.findViewById(R.id.info);
		save_button = (Button) mainView.findViewById(R.id.savebutton);
		save.setOnClickListener(this);
		save_button.setOnClickListener(this);
		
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
		case R.id.save:
		case R.id.savebutton:
			// The codes are: 1 means save, 2 means the passwords differ, 0 means nothing is filled
			// in, and 3 means a phone-format toast has already been shown, so nothing more is done
			// here.
			int check = checkFieldPopulation();
			if (check==1) {
				Toast.makeText(getActivity(), R.string.toast_saving, Toast.LENGTH_SHORT).show();
				// SaveProfile gets, in order: the Base64 of the name, then the email, the phone
				// and pass1 as typed.
				if (Global.overHoney)
					new SaveProfile (getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Util.stringToBase64(name.getText().toString()), email.getText().toString(), phone.getText().toString(), pass1.getText().toString());
				else
					new SaveProfile (getActivity()).execute(Util.stringToBase64(name.getText().toString()), email.getText().toString(), phone.getText().toString(), pass1.getText().toString());
				
			} else if(check==2){
				Toast.makeText(getActivity(), R.string.toast_the_2_entered_pass_is_not_equal, Toast.LENGTH_SHORT).show();
			} else if(check==0){
				Toast.makeText(getActivity(), R.string.toast_at_least_one_field_is_required, Toast.LENGTH_SHORT).show();		
			}
			break;
		}
	}
	
	/**
	 * 
	 * @brief Ellenorzi, hogy vannak e mezok, amik nem lettek kitoltve.
	 * @return A mezok allapotatol fuggoen visszatero ertek.
	 */
	public int checkFieldPopulation () {
		// Two new passwords that differ are refused whatever else is filled in.
		if (pass1.getText().toString().length()>0 && !pass2.getText().toString().equals(pass1.getText().toString()))
			return 2;
		if (name.getText().toString().length()>0) 
			return 1;
		else if (email.getText().toString().length()>0) 
			return 1;
		else if(phone.getText().toString().length()>0 && phone.getText().toString().length()!=13){ 
			// The toast is shown here instead of in onClick, which takes no action for code 3.
			Toast.makeText(getActivity(), R.string.toast_format_of_phone_number, Toast.LENGTH_LONG).show();
			return 3;
		}else if (pass1.getText().toString().length()>0) {
			if (pass2.getText().toString().equals(pass1.getText().toString()))
				return 1;
			else
				return 2;
		}
		// Reached only when name, email, phone and pass1 are all empty.
		return 0;
	}
	
	/**
	 * 
	 * @brief Beallitja a User osztalyban lekerdezett (elmentett) adatokat a megfelelo viewokba.
	 */
	@Override
	public void onTaskExecuted (boolean b) {
		// b comes from GetProfile. On true, the fields are filled from the static User values
		// rather than from the task itself.
		if (b) {
			logger.showLog("ontaskexecuted");
			name.setText(User.getName());
			phone.setText(User.getPhonenumber());
			email.setText(User.getEmail());
			// Appends the date to the text already in the view, which keeps the layout's label in
			// front of it.
			regdate.setText(regdate.getText() + User.getRegdate());
		} else {
			info.setText(getString(R.string.info_error_in_quering_datas));
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Set in onResume so the title is restored when this screen comes back from the back
		// stack.
		MainActivity.actionBar.setTitle(R.string.actionbar_profil);
	}

}
