// Stand-in for Google Maps' SupportMapFragment: a plain grey area holding the GoogleMap stand-in;
// a tap on it is reported as a map click at that point.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	/**
	 * Ignores the options; Google Maps applies them to the map it creates.
	 */
	public static SupportMapFragment newInstance(GoogleMapOptions options) {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map = new GoogleMap();
		View view = new View(getActivity());
		view.setBackgroundColor(Color.rgb(0xDD, 0xDD, 0xD5));
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP)
					map.click(event.getX() - v.getWidth() / 2f, event.getY() - v.getHeight() / 2f);
				return true;
			}
		});
		return view;
	}

	/** The map, once the fragment's view exists; null before. */
	public GoogleMap getMap() {
		return map;
	}
}
