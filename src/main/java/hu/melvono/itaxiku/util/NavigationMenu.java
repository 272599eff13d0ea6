/*
 * ActionBar action with the menu icon; tapping it hides the keyboard and toggles MainActivity's
 * static sliding menu.
 */
package hu.melvono.itaxiku.util;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.markupartist.android.widget.ActionBar;
import com.slidingmenu.lib.SlidingMenu;

import hu.melvono.itaxiku.MainActivity;
import hu.melvono.itaxiku.R;

public class NavigationMenu implements ActionBar.Action {

	private FragmentActivity mActivity;
	/**
	 * Only stored and returned through setSm and getSm; performAction toggles MainActivity.sm
	 * instead.
	 */
	private SlidingMenu sm;

	public NavigationMenu(FragmentActivity activity) {
		mActivity = activity;
	}

	public int getDrawable() {
		return R.drawable.menu_icon;
	}

	public void performAction(View view) {
		// Hides the keyboard first so it does not stay open over the menu.
		MainActivity.hide_keyboard(mActivity);
		MainActivity.sm.toggle();
	}

	public SlidingMenu getSm() {
		return sm;
	}

	public void setSm(SlidingMenu sm) {
		this.sm = sm;
	}
}
