/*
 * Shows a map of taxi positions fetched from a server, refreshed every ten seconds. onCreateView
 * adds a SupportMapFragment as a child. onActivityCreated starts getMyMap, which retries every 500
 * ms until the GoogleMap exists, then centres the camera and starts a Timer. Each Timer tick posts
 * a message to locationHandler, which starts GetDriverPosFromServer when the device is online.
 * That task parses the positions off the main thread, then swaps them into positions and redraws
 * the markers on the main thread. onDestroy cancels the timer.
 */
package hu.melvono.itaxiku.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import hu.melvono.itaxiku.MainActivity;
import hu.melvono.itaxiku.R;
import hu.melvono.itaxiku.util.Blank;
import hu.melvono.itaxiku.util.Global;
import hu.melvono.itaxiku.util.JSONfunctions;
import hu.melvono.itaxiku.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDrivers extends BaseFragment implements View.OnClickListener {
	@SuppressLint("HandlerLeak")
	private final Handler locationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			getTaxiLocationFromServer();
		}
	};

	private GoogleMap map;
	private View mainView;
	/**
	 * Each entry holds "lat" and "lon" as strings from the server; onPostExecute replaces the
	 * whole list.
	 */
	private ArrayList<HashMap<String, Object>> positions = new ArrayList<HashMap<String, Object>>();
	private SupportMapFragment mapFragment;
	private LatLng position;
	private Timer timer;
	private GoogleMapOptions gmo;
	/**
	 * Created in onCreateView; getMyMap uses it, and onActivityCreated always runs after
	 * onCreateView.
	 */
	private Handler handler;

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mainView = inflater
				.inflate(R.layout.fragment_drivers, container, false);
		MainActivity.actionBar.removeAllActions();
		MainActivity.actionBar.addAction(new Blank());
		MainActivity.actionBar.setTitle("iTaxik");

		gmo = new GoogleMapOptions().zoomControlsEnabled(false).rotateGesturesEnabled(false);
		
		mapFragment = SupportMapFragment.newInstance(gmo);
		FragmentTransaction fragmentTransaction = 
		         getChildFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.map, mapFragment);
		fragmentTransaction.commit();

		handler = new Handler();
		
		return mainView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getMyMap();
	}
	
	@Override
	public void onClick(View v) {

	}

	class GetDriverPosFromServer extends AsyncTask<Void, String, Void> {

		private JSONObject json;
		private JSONArray positionData;
		private int positionDataLenght;
		// Filled off the main thread, then handed to positions on it.
		private ArrayList<HashMap<String, Object>> found = new ArrayList<HashMap<String, Object>>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			positions.clear();
		}

		@Override
		protected Void doInBackground(Void... unused) {
			JSONfunctions jParser = new JSONfunctions();
			String url = "http://taxi-service.example/mobil_app/gethiddendriverspositions.php?nearby";
			json = jParser.getJSONFromUrl(url, "taxis");
			try {
				// An empty response leaves found empty, so the map is cleared and shows no
				// markers.
				if (json.length() > 0) {
					positionData = json.getJSONArray("taxis");
					positionDataLenght = positionData.length();
					Log.d("Debug", "osszes terkep elem " + positionDataLenght);
					for (int i = 0; i < positionDataLenght; i++) {
						JSONObject c = positionData.getJSONObject(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						// Values are kept as strings and only parsed in setupMapMarkers. If a
						// JSONException stops the loop, the entries already added are kept: for
						// example, when the third taxi lacks "lon", the first two still get
						// markers.
						map.put("lat", c.getString("lat"));
						map.put("lon", c.getString("lon"));
						found.add(map);
					}
				}
			} catch (JSONException jp) {
				jp.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// No view means the screen was torn down, so the map is not touched.
			if (getView() == null)
				return;
			// The whole list is swapped on the main thread, so setupMapMarkers never reads a list
			// that is still being filled.
			positions = found;
			map.clear();
			setupMapMarkers();
		}
	}

	private class mainTask2 extends TimerTask {
		@Override
		public void run() {
			// run executes on the Timer's thread and only sends the message.
			locationHandler.sendEmptyMessage(0);
		}
	}

	private void getTaxiLocationFromServer() {
		// While offline, a tick does nothing; the next try comes ten seconds later.
		if (Util.isOnline(getActivity())) {
			new GetDriverPosFromServer().execute();
		}
	}

	private void setupMapMarkers() {
		int size = positions.size();
		map.clear();
		for (int i = 0; i < size; i++) {
			// Double.parseDouble throws NumberFormatException if a "lat" or "lon" string is not
			// numeric.
			map.addMarker(new MarkerOptions()
					.position(
							new LatLng(Double.parseDouble(positions.get(i).get(
									"lat").toString()), Double
									.parseDouble(positions.get(i).get("lon")
											.toString())))
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.ic_taxi_marker)));
		}
	}

	private void getMyMap() {
		
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// getMap gives null until the map is ready, which is why this keeps being
				// reposted.
				map = mapFragment.getMap();
				if (map != null) {
					map.setMyLocationEnabled(true);
					map.getUiSettings().setMyLocationButtonEnabled(false);

					if (Global.mypos != null) {
						// Falls back to a fixed coordinate when no own position is known; either
						// way the camera uses zoom 14.
						position = new LatLng(Global.mypos.getLatitude(),
								Global.mypos.getLongitude());
					} else
						// location of Budapest
						position = new LatLng(47.4812134, 19.1303031);
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(position,
							14));

					// The null check keeps one timer per fragment; the first tick runs at once,
					// then every 10000 ms.
					if (timer == null) {
						timer = new Timer();
						timer.scheduleAtFixedRate(new mainTask2(), 0, 10000);
					}
					
					// Removes any pending repost of this runnable once the map is set up.
					handler.removeCallbacks(this);
				} else if (getView() != null) {
					// The map is not ready yet: try again while the screen is shown.
					handler.postDelayed(this, 500);
				}
			} 
		}, 500);
		
	}

}
