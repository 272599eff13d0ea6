/*
 * ActionBar action that shows the blank drawable and whose tap handler does nothing.
 */
package hu.melvono.itaxiku.util;

import android.view.View;

import com.markupartist.android.widget.ActionBar;

import hu.melvono.itaxiku.R;

public class Blank implements ActionBar.Action {

	public Blank(){
		
	}
	
	@Override
	public int getDrawable() {
		return R.drawable.blank;
	}

	@Override
	public void performAction(View view) {
		
	}

}
