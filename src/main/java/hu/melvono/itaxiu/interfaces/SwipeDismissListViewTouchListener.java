/*
 * Turns sideways drags on list rows into dismiss reports. The constructor hooks every row the list
 * adds later, so that onTouch sees each row's touches. onTouch keeps the gesture's state in fields
 * between calls. A down event picks the row and records where the drag began. Move events decide
 * whether the gesture is a swipe and shift the row. An up or cancel event snaps the row back and
 * may call the callback. The scroll listener from makeScrollListener must be installed on the list
 * to set paused; nothing here installs it.
 */
package hu.melvono.itaxiu.interfaces;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets a row of a ListView be swiped off sideways. A row dragged past half the list's width is
 * reported to the callback; a shorter drag springs back. Swiping pauses while the list scrolls.
 * Rows with click listeners of their own take the touches before the list does, so each row that
 * the list adds reports its touches here too.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface OnDismissCallback {
		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private final ListView listView;
	private final OnDismissCallback callback;
	/**
	 * This is the device's touch slop in pixels. A horizontal drag must move farther than this
	 * before it counts as a swipe, so small wobbles during a tap are ignored.
	 */
	private final int slop;
	private boolean paused;
	private float downX;
	/**
	 * This is not cleared after a gesture. It is only read when downView was set on the same down
	 * event, which also refreshes it.
	 */
	private int downPosition = ListView.INVALID_POSITION;
	private View downView;
	private boolean swiping;

	public SwipeDismissListViewTouchListener(ListView listView, OnDismissCallback callback) {
		this.listView = listView;
		this.callback = callback;
		slop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
		listView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				// Only rows added after construction get this listener. The list itself still
				// needs the listener set by its owner for the hit-test branch below.
				child.setOnTouchListener(SwipeDismissListViewTouchListener.this);
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
	}

	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a finger-driven scroll pauses swiping. Flinging or idle clears the flag, so
				// a swipe may start again once the finger lifts.
				paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downView = null;
			swiping = false;
			if (paused)
				return false;
			// A touch that arrives through a row's own listener names the row directly. A touch on
			// the list is hit-tested against each visible child in list coordinates, and the last
			// child that matches wins.
			if (view != listView) {
				downView = view;
			} else {
				Rect rect = new Rect();
				for (int i = 0; i < listView.getChildCount(); i++) {
					listView.getChildAt(i).getHitRect(rect);
					if (rect.contains((int) event.getX(), (int) event.getY()))
						downView = listView.getChildAt(i);
				}
			}
			if (downView != null) {
				downPosition = listView.getPositionForView(downView);
				downX = event.getRawX();
			}
			// The down event is never consumed, so the row or list still handles it as a possible
			// press or click.
			return false;
		case MotionEvent.ACTION_MOVE:
			if (downView == null)
				return false;
			float deltaX = event.getRawX() - downX;
			// For example, with a slop of 16 px, a drag of 20 px starts the swipe and one of 10 px
			// does not. After that, swiping stays true until the next down event.
			if (!swiping && Math.abs(deltaX) > slop) {
				swiping = true;
				// This stops the list from taking the rest of the gesture as a vertical scroll.
				listView.requestDisallowInterceptTouchEvent(true);
				// The row stops taking this touch as a press or a click.
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				downView.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (swiping) {
				downView.setTranslationX(deltaX);
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (downView == null)
				return false;
			// A cancel never dismisses. For example, with a width of 1000 px the drag must exceed
			// 500 px; with 999 px, integer division makes the threshold 499.
			boolean dismiss = swiping && event.getActionMasked() == MotionEvent.ACTION_UP
					&& Math.abs(event.getRawX() - downX) > listView.getWidth() / 2;
			// The row is always put back at offset 0 before the callback runs, whether or not it
			// is dismissed.
			downView.setTranslationX(0);
			downView = null;
			if (dismiss && downPosition != ListView.INVALID_POSITION)
				callback.onDismiss(listView, new int[] { downPosition });
			// The up event is consumed only after a real swipe, so a plain tap still reaches the
			// row's click handling.
			return swiping;
		}
		return false;
	}
}
