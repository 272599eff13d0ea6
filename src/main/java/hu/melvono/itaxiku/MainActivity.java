/*
 * Hosts one fragment container under an action bar, with a sliding side menu behind it. onCreate
 * picks the first screen from the saved login flag and push flags, builds the menu from the
 * activation flag, and prepares a static push dialog. Every menu navigation goes through
 * replacefragment, which names each back-stack entry after the fragment's simple class name.
 * onBackPressed reads that name from the top entry to decide whether to exit, ignore the press or
 * route to a fixed screen. The static fields are shared with other classes, and alertDialogPush
 * exists only after onCreate has called showPush.
 */
package hu.melvono.itaxiku;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import hu.melvono.itaxiku.adapters.MenuAdapter;
import hu.melvono.itaxiku.fragments.ActivationScreen;
import hu.melvono.itaxiku.fragments.FragmentPolicy;
import hu.melvono.itaxiku.fragments.FragmentUserManual;
import hu.melvono.itaxiku.fragments.LogInScreen;
import hu.melvono.itaxiku.fragments.MyProfileScreen;
import hu.melvono.itaxiku.fragments.OrdersScreen;
import hu.melvono.itaxiku.fragments.PreOrdersScreen;
import hu.melvono.itaxiku.fragments.StartOrderScreen;
import hu.melvono.itaxiku.fragments.TransferFromAirportScreen;
import hu.melvono.itaxiku.fragments.TransferToAirportScreen;
import hu.melvono.itaxiku.models.OrderDetails;
import hu.melvono.itaxiku.util.Blank;
import hu.melvono.itaxiku.util.Global;
import hu.melvono.itaxiku.util.MenuType;
import hu.melvono.itaxiku.util.NavigationMenu;
import hu.melvono.itaxiku.util.PreferencesUtil;
import hu.melvono.itaxiku.util.SpecLogger;
import hu.melvono.itaxiku.util.Util;
import hu.melvono.itaxiku.util.VisibilityManager;

import java.util.Arrays;
import java.util.List;

public class MainActivity extends SlidingFragmentActivity{

	/**
	 * Static so other classes can reach the bar; logout replaces its home action.
	 */
	public static ActionBar actionBar;

	/**
	 * Assigned in setSlidingMenu and static so other code can toggle or lock the menu.
	 */
	public static SlidingMenu sm;

	public static ProgressDialog progressDialog;

	public static SampleAlarmReceiver alarm = new SampleAlarmReceiver();


	/**
	 * Created by showPush during onCreate and reused by PushRecivier; it stays null until an
	 * instance of this activity has been created.
	 */
	public static AlertDialog alertDialogPush;

	/**
	 * Labels shown in the side menu; the click listener matches them by text against MenuType
	 * labels, not by position.
	 */
	private List<String> menuItems;

	private SharedPreferences preferences;

	/**
	 * Edits reach the "iTaxiku" preferences file only when commit is called, as logout and the
	 * registration step 2 back path do.
	 */
	private SharedPreferences.Editor editor;

	private NavigationMenu ops;

	private ListView menuList;

	private SpecLogger logger = new SpecLogger("Main"); 

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setBehindContentView(R.layout.slide_menu);
		preferences = getSharedPreferences("iTaxiku", Context.MODE_PRIVATE);
		editor = preferences.edit();
		setActionBar();
		setSlidingMenu();
		setupNavigationMenu();

		// Logged-in users open ordering, or pre-orders when Global.fromPreorderPush is set, which
		// SampleSchedulingService does when it posts its reminder notification.
		if(preferences.getBoolean("is_user_logged_in", false)){
			if(Global.fromPreorderPush){
				replacefragment(new PreOrdersScreen());
			}else{
				replacefragment(new StartOrderScreen());
			}
		}
		else{
			replacefragment(new LogInScreen());
		}
		// showPush must run before the fromPush check, because it creates the dialog that check
		// fills and shows.
		showPush();
		if(Global.fromPush){
			alertDialogPush.setTitle(Global.pushTitle);
			alertDialogPush.setMessage(Global.pushSubTitle);
			alertDialogPush.show();
		}

	}

	/**
	 * Tag and back-stack name both become the simple class name, e.g. "LogInScreen"; onBackPressed
	 * matches on that name, so renaming a fragment class changes what back does.
	 */
	private void replacefragment(Fragment fragment){
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fT = fragmentManager.beginTransaction();
		fT.setCustomAnimations(R.anim.enter,  R.anim.exit, R.anim.popenter, R.anim.popexit);
		fT.replace(R.id.fragment_container, fragment, fragment.getClass().getSimpleName());
		fT.addToBackStack(fragment.getClass().getSimpleName());
		fT.commit();
	}

	private void setActionBar(){
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle(R.string.actionbar_base_title);
		ops = new NavigationMenu(MainActivity.this);
		ops.setSm(sm);
	}

	/**
	 * The soft-input mode covers later focus changes, while hideSoftInputFromWindow closes a
	 * keyboard already open; that call is skipped when no view has focus.
	 */
	public static void hide_keyboard(FragmentActivity activity) {
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		View cur_focus = activity.getCurrentFocus();
		if (cur_focus != null) {
			inputMethodManager.hideSoftInputFromWindow(cur_focus.getWindowToken(), 0);	
		}
	}

	private void setSlidingMenu(){
		sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.actionbar_home_width);
		sm.setAnimationCacheEnabled(true);
		// Sliding is locked while logged out, so the menu cannot be pulled open from the login
		// screen.
		if(!Util.getSavedDataBool(getBaseContext(), "is_user_logged_in")){
			sm.setSlidingEnabled(false);
		}
		else{
			sm.setSlidingEnabled(true);
		}
		
	}
	public void setupNavigationMenu(){

		menuList = (ListView) findViewById(R.id.menulist);

		logger.showLog("Activated contains? " + (preferences.contains("activated") ? "yes" : " no"));

		// Without the "activated" flag the menu_items array is used; once it is set,
		// menu_items_withoutActivation is used instead.
		if(! PreferencesUtil.savedDataBool(getBaseContext(), "activated")){
			menuItems = Arrays.asList(getResources().getStringArray(R.array.menu_items));
		}else {
			menuItems = Arrays.asList(getResources().getStringArray(R.array.menu_items_withoutActivation));
		}


		MenuAdapter menuadapter = new MenuAdapter(this, menuItems);
		menuList.setAdapter(menuadapter);
		menuList.setOnItemClickListener(ClickOnMenuItemListener);
		// Both calls together remove the row separators.
		menuList.setDivider(null);  

		menuList.setDividerHeight(0);
	}




	/**
	 * Picks behaviour from the name of the top back-stack entry rather than popping the stack;
	 * branches that build no transaction simply leave ft uncommitted.
	 */
	@Override
	public void onBackPressed() {
		FragmentManager manager = getSupportFragmentManager();
		logger.showLog("BackStackSize: " + manager.getBackStackEntryCount());

		FragmentTransaction ft = manager.beginTransaction();
		// From the ordering screen or the login screen, back asks to quit instead of popping to an
		// earlier entry.
		if(manager.getBackStackEntryAt(manager.getBackStackEntryCount()-1).getName().equals("StartOrderScreen")){
			exitApp();
		}		
		else if(manager.getBackStackEntryAt(manager.getBackStackEntryCount()-1).getName().equals("OtherSettingsScreen")){
			// Screens with no branch of their own, including "OtherSettingsScreen", return to the
			// ordering screen.
			ft.setCustomAnimations(R.anim.enter,  R.anim.exit, R.anim.popenter, R.anim.popexit);
			ft.replace(R.id.fragment_container, new StartOrderScreen(), "StartOrderScreen");			
			ft.addToBackStack("StartOrderScreen");
			ft.commit();
		}else if(manager.getBackStackEntryAt(manager.getBackStackEntryCount()-1).getName().equals("LogInScreen")){
			exitApp();
		}else if(manager.getBackStackEntryAt(manager.getBackStackEntryCount()-1).getName().equals("RegistrationScreenStep1")){
			// Registration step 1 and the new-password screen both go back to login; the
			// new-password branch sets only enter and exit animations.
			LogInScreen fragment = new LogInScreen();
			ft.addToBackStack("StartOrderScreen");
			ft.setCustomAnimations(R.anim.enter,  R.anim.exit, R.anim.popenter, R.anim.popexit);
			ft.replace(R.id.fragment_container, fragment, "LogInScreen");
			ft.commit();
		}else if(manager.getBackStackEntryAt(manager.getBackStackEntryCount()-1).getName().equals("AskNewPass")){
			LogInScreen fragment = new LogInScreen();
			ft.addToBackStack("StartOrderScreen");
			ft.setCustomAnimations(R.anim.back_exit, R.anim.back_enter);
			ft.replace(R.id.fragment_container, fragment, "LogInScreen");
			ft.commit();
		}else if(manager.getBackStackEntryAt(manager.getBackStackEntryCount()-1).getName().equals("RegistrationScreenStep2")){
			ft.addToBackStack("StartOrderScreen");
			ft.setCustomAnimations(R.anim.enter,  R.anim.exit, R.anim.popenter, R.anim.popexit);
			ft.replace(R.id.fragment_container, new StartOrderScreen(), "StartOrderScreen");

			ft.commit();
			// Leaving registration step 2 by back counts as logged in but not activated, so the
			// next menu build uses the full menu_items array.
			Global.full_activation = false;
			editor.putBoolean("activated", false);
			editor.putBoolean("is_user_logged_in", true);
			editor.commit();

		}else if(manager.getBackStackEntryAt(manager.getBackStackEntryCount()-1).getName().equals("Under_Progress")){
			// back is ignored on this screen
		}else if(manager.getBackStackEntryAt(manager.getBackStackEntryCount()-1).getName().equals("RateOrderScreen")){
			// back is ignored on this screen
		}else if(manager.getBackStackEntryAt(manager.getBackStackEntryCount()-1).getName().equals("SuccessfulOrderScreen")){
			// back is ignored on this screen
		}else {
			// Every other screen returns to the ordering screen with a new back-stack entry, so
			// the stack grows with each such press.
			ft.setCustomAnimations(R.anim.enter,  R.anim.exit, R.anim.popenter, R.anim.popexit);
			ft.replace(R.id.fragment_container, new StartOrderScreen(), "StartOrderScreen");			
			ft.addToBackStack("StartOrderScreen");	
			ft.commit();
		}




	}


	/**
	 * Confirmation dialog: the positive button finishes the activity, and the negative one only
	 * dismisses the dialog.
	 */
	private void exitApp(){
		logger.showLog("Exiting...");
		final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
		alertDialog.setTitle(getString(R.string.exit_title));
		alertDialog.setMessage(getString(R.string.exit_message));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.exit_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.exit_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();  
			}
		});
		alertDialog.show();

	}


	/**
	 * Each label check is a separate if with no else, and every label is resolved through the
	 * current context, so a label that matches no MenuType does nothing.
	 */
	AdapterView.OnItemClickListener ClickOnMenuItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String menuText = menuItems.get(position);
			if(menuText.equals(MenuType.ORDERTAXI.getLabel(getBaseContext()))){
				// Resets the shared OrderDetails.preorder flag before the ordering screen opens.
				OrderDetails.preorder = false;
				replacefragment(new StartOrderScreen());
				sm.toggle();
			}
			if(menuText.equals(MenuType.POLICY.getLabel(getBaseContext()))){
				replacefragment(new FragmentPolicy());
				sm.toggle();
			}
			if(menuText.equals(MenuType.USER_MANUAL.getLabel(getBaseContext()))){
				replacefragment(new FragmentUserManual());
				sm.toggle();
			}
			if(menuText.equals(MenuType.PROFILE.getLabel(getBaseContext()))){
				replacefragment(new MyProfileScreen());
				sm.toggle();
			}
			if(menuText.equals(MenuType.MYORDERS.getLabel(getBaseContext()))){
				replacefragment(new OrdersScreen());
				sm.toggle();
			}

			if(menuText.equals(MenuType.MYPREORDERS.getLabel(getBaseContext()))){
				replacefragment(new PreOrdersScreen());
				sm.toggle();
			}
			if(menuText.equals(MenuType.TRANSFERFROM.getLabel(getBaseContext()))){
				replacefragment(new TransferFromAirportScreen());
				sm.toggle();
			}
			if(menuText.equals(MenuType.TRANSFERTO.getLabel(getBaseContext()))){
				replacefragment(new TransferToAirportScreen());
				sm.toggle();
			}
			if(menuText.equals(MenuType.ACTIVATION.getLabel(getBaseContext()))){
				replacefragment(new ActivationScreen());
				sm.toggle();
			}
			// Logout blanks stored credentials and the login flag, closes the menu, swaps the home
			// action for Blank and locks sliding, matching the logged-out state that
			// setSlidingMenu sets up.
			if(menuText.equals(MenuType.LOGOUT.getLabel(getBaseContext()))){
				Toast.makeText(getApplicationContext(), "You are logged out!", Toast.LENGTH_SHORT).show();  
				editor.putString("userid", "");
				editor.putString("email","");
				editor.putString("pass", "");
				editor.putBoolean("is_user_logged_in", false);
				editor.commit();
				sm.toggle();
				actionBar.setHomeAction(new Blank());
				sm.setSlidingEnabled(false);				
				replacefragment(new LogInScreen());
			}
			if(menuText.equals(MenuType.EXIT.getLabel(getBaseContext()))){
				exitApp();

			}
		}
	};

	@Override
	public void onResume(){
		// Visibility is true only between onResume and onPause, recording whether this activity is
		// in the foreground.
		VisibilityManager.setIsVisible(true);
		super.onResume();
	}

	@Override
	public void onPause(){
		VisibilityManager.setIsVisible(false);
		super.onPause();
	}
	@Override
	public void onDestroy(){
		VisibilityManager.setIsVisible(false);
		super.onDestroy();
	}

	/**
	 * Builds the dialog with empty text, to be filled and shown later by onCreate or PushRecivier.
	 * OK clears Global.fromPush and opens the ordering screen unless the title contains "15", in
	 * which case the current screen stays.
	 */
	public void showPush() {
		alertDialogPush = new AlertDialog.Builder(MainActivity.this).create();
		alertDialogPush.setTitle("");
		alertDialogPush.setMessage("");
		alertDialogPush.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Global.fromPush = false;
				if(!Global.pushTitle.contains("15"))
					replacefragment(new StartOrderScreen());
				alertDialogPush.dismiss(); 
			}
		});
	}

}
