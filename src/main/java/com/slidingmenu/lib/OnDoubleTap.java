/*
 * A map view that zooms in on a double tap: two touch-downs less than 250 ms apart zoom in around
 * the second touch point, and every event still goes on to the map's normal handling.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

public class OnDoubleTap extends MapView {
	
	private long lastTouchTime = -1;

	public OnDoubleTap(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	 @Override
	 public boolean onInterceptTouchEvent(MotionEvent ev) {
	  if (ev.getAction() == MotionEvent.ACTION_DOWN) {
	   long thisTime = System.currentTimeMillis();
	   if (thisTime - lastTouchTime < 250) {
		   // Double tap
		   	try {
		   		getController().zoomInFixing((int) ev.getX(),(int) ev.getY());
				// Resetting to -1 makes a third quick tap start a new pair instead of zooming
				// again; if the zoom throws, the reset is skipped.
				lastTouchTime = -1;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				Log.d("Debug", e.toString());
			}
	   } else {
	    lastTouchTime = thisTime;
	   }
	  }
	  return super.onInterceptTouchEvent(ev);
	 }
	
}
