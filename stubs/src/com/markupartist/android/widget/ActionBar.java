// Stand-in for the markupartist ActionBar widget: a home button, a title and a row of action
// buttons, each running its Action when tapped.
package com.markupartist.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.markupartist.android.widget.actionbar.R;

/**
 * Ignores the layout's title attribute, unlike the markupartist widget, which shows it as the
 * title; here the title stays empty until setTitle is called.
 */
public class ActionBar extends LinearLayout {

	public interface Action {
		int getDrawable();

		void performAction(View view);
	}

	private final ImageButton home;
	private final TextView title;
	private final LinearLayout actions;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_VERTICAL);
		home = new ImageButton(context);
		home.setId(R.id.actionbar_home_btn);
		home.setVisibility(View.GONE);
		title = new TextView(context);
		title.setId(R.id.actionbar_title);
		title.setTextColor(Color.WHITE);
		title.setTextSize(18);
		actions = new LinearLayout(context);
		actions.setId(R.id.actionbar_actions);
		addView(home);
		addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(actions);
	}

	public void setTitle(CharSequence text) {
		title.setText(text);
	}

	public void setTitle(int resId) {
		title.setText(resId);
	}

	public void setHomeAction(Action action) {
		bind(home, action);
		home.setVisibility(View.VISIBLE);
	}

	public void addAction(Action action) {
		ImageButton button = new ImageButton(getContext());
		bind(button, action);
		actions.addView(button);
	}

	public void removeAllActions() {
		actions.removeAllViews();
	}

	private void bind(ImageButton button, final Action action) {
		button.setImageResource(action.getDrawable());
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				action.performAction(v);
			}
		});
	}
}
