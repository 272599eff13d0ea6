/*
 * Inflates the policy layout and resets the shared action bar for this screen.
 */
package hu.melvono.itaxiku.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hu.melvono.itaxiku.MainActivity;
import hu.melvono.itaxiku.R;
import hu.melvono.itaxiku.util.Blank;

/**
 * The terms of use.
 */
public class FragmentPolicy extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View mainView = inflater.inflate(R.layout.fragment_policy, container, false);
		MainActivity.actionBar.removeAllActions();
		// Added after the clear, so while this screen shows, the bar holds exactly this one
		// action.
		MainActivity.actionBar.addAction(new Blank());
		MainActivity.actionBar.setTitle(R.string.title_policy);
		return mainView;
	}
}
