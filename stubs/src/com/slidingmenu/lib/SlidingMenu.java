// Stand-in for the SlidingMenu library: the menu lies behind the content, and toggle() slides the
// content aside (leaving the behind offset of it showing) to show the menu, or back to hide it.
package com.slidingmenu.lib;

import android.content.Context;
import android.widget.FrameLayout;
import android.view.View;

public class SlidingMenu extends FrameLayout {

	private final FrameLayout behind;
	private final FrameLayout above;
	private boolean menuShowing;
	private boolean slidingEnabled = true;
	private int behindOffset;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		behind.setVisibility(View.GONE);
		addView(behind);
		addView(above);
	}

	public void setContent(View view) {
		above.removeAllViews();
		above.addView(view);
	}

	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view);
	}

	public void toggle() {
		menuShowing = !menuShowing;
		behind.setVisibility(menuShowing ? View.VISIBLE : View.GONE);
		// The content jumps at once here, where the library animates the slide.
		above.setTranslationX(menuShowing ? getWidth() - behindOffset : 0);
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public boolean isSlidingEnabled() {
		return slidingEnabled;
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
	}

	/**
	 * This and setShadowDrawable are empty in this stub, unlike the library, which draws a shadow
	 * beside the content.
	 */
	public void setShadowWidthRes(int resId) {
	}

	public void setShadowDrawable(int resId) {
	}
}
