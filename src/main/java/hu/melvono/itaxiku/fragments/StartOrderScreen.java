/*
 * Shows a map and an address field for starting a taxi order, and keeps the field, a single
 * draggable marker and the shared Global position fields in step. Map taps and marker drags run
 * GetAddressByLocation with the point and the search field. Typed or picked addresses run
 * CheckLocationByAddress or GetLocationByAddress, and their callbacks move the marker through
 * moveAndMarkMyMap. The start-order button checks for a house number, confirms in a dialog,
 * applies a 500 metre distance rule to immediate orders and then runs SendOrder. Saved addresses
 * live in both list_addresses and SimpleDataBaseHelper and are kept equal by the save, delete and
 * reload paths.
 */
package hu.melvono.itaxiku.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.markupartist.android.widget.ActionBar;

import hu.melvono.itaxiku.ItaxikService;
import hu.melvono.itaxiku.MainActivity;
import hu.melvono.itaxiku.R;
import hu.melvono.itaxiku.adapters.DialogListAddressAdapter;
import hu.melvono.itaxiku.asynctasks.CheckLocationByAddress;
import hu.melvono.itaxiku.asynctasks.GetAddressByLocation;
import hu.melvono.itaxiku.asynctasks.GetLocationByAddress;
import hu.melvono.itaxiku.asynctasks.SendOrder;
import hu.melvono.itaxiku.custom.DateTimePickerDialog;
import hu.melvono.itaxiku.custom.Helper;
import hu.melvono.itaxiku.models.AddressModel;
import hu.melvono.itaxiku.models.OrderDetails;
import hu.melvono.itaxiku.models.SimpleDataBaseHelper;
import hu.melvono.itaxiku.util.Global;
import hu.melvono.itaxiku.util.NavigationMenu;
import hu.melvono.itaxiku.util.PreferencesUtil;
import hu.melvono.itaxiku.util.SpecLogger;
import hu.melvono.itaxiku.util.ToastUtils;
import hu.melvono.itaxiu.interfaces.ListItemClickedListener;
import hu.melvono.itaxiu.interfaces.OnTaskExecutedListener;
import hu.melvono.itaxiu.interfaces.TimeOrDateDialogCancelled;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class StartOrderScreen extends BaseFragment implements View.OnClickListener, OnTaskExecutedListener, ListItemClickedListener, TimeOrDateDialogCancelled, GoogleMap.OnMarkerDragListener {

	private View mainView;
	private SharedPreferences prefs;
	private TextView order_now_tv, order_later_tv;
	private RelativeLayout order_now, order_later;
	private ImageView others;

	private SupportMapFragment mapFragment;
	private GoogleMap map;
	private GoogleMapOptions gmo;

	private EditText searchbar;

	/**
	 * Created in onCreateView on the UI thread, so every delayed map step posted through it runs
	 * on that thread; getMyMap depends on it being set before onActivityCreated.
	 */
	private Handler handler;

	/**
	 * Text most recently handed to a geocoding task, set by the editor action, list picks and
	 * MyOnClick.
	 */
	private String address_temp;

	/**
	 * Shared by every single-button dialog and the order confirmation; each setup method
	 * overwrites it, so only the latest one is reachable here.
	 */
	private AlertDialog dialog;

	private AlertDialog list_dialog;

	private Dialog address_dialog;

	private SpecLogger logger = new SpecLogger("StartOrder");

	private SharedPreferences.Editor editor;

	/**
	 * In-memory copy of the saved addresses, read by the dialogs and handed to
	 * DialogListAddressAdapter; the save and delete paths change it together with the database.
	 */
	private ArrayList<AddressModel> list_addresses;

	FrameLayout startorder;

	private SimpleDataBaseHelper dbhelper;

	private DialogListAddressAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mainView = inflater.inflate(R.layout.fragment_start_order_2, container, false);
		// The action bar is a static shared with the activity, so the actions of the previous
		// screen are removed before this screen's three are added.
		MainActivity.actionBar.removeAllActions();
		MainActivity.actionBar.setHomeAction(new NavigationMenu(getActivity()));
		MainActivity.actionBar.addAction(new MyAddresses());
		MainActivity.actionBar.addAction(new GetToMyPlaceAction());
		prefs = getActivity().getSharedPreferences("iTaxiku", Context.MODE_PRIVATE);
		editor = prefs.edit();

		// The default of true means the dialog appears only when "activated" was stored as false;
		// a missing key shows nothing.
		if (!prefs.getBoolean("activated", true))
			setupNotFullActivationDialog();

		list_addresses = new ArrayList<AddressModel>();
		// Passes false because the adapter is built only in setupAddressDialog; notifying it here
		// would hit a null field.
		loadAddressesFromMemory(false);

		if (prefs.getBoolean("firstrun", true)) {
			editor.putBoolean("firstrun", false);
			editor.commit();
			logger.showLog("Firt run of the app");
		}

		initGui();

		// Coming back from settings keeps the current address and order options; the map setup
		// consumes the flag. Otherwise the device address is looked up again and the options are
		// reset.
		if (!Global.fromSettings) {
			getLocation();
			// Resets passenger count, extras and payment type, so each fresh visit starts from the
			// default order options.
			initDefaultStatesSharedPrefs();
		}

		gmo = new GoogleMapOptions().zoomControlsEnabled(false).rotateGesturesEnabled(false);

		mapFragment = SupportMapFragment.newInstance(gmo);
		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
		// The map is a child fragment placed in the layout hole; it is not ready yet when this
		// returns, which is why getMyMap polls for it.
		fragmentTransaction.add(R.id.mapFragmentHole, mapFragment);
		fragmentTransaction.commit();

		handler = new Handler();

		return mainView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so handler and mapFragment are both set when the polling
		// starts.
		getMyMap();
	}

	/**
	 * Writes the default order options: one passenger, every flag false and payment "cash".
	 */
	private void initDefaultStatesSharedPrefs() {
		PreferencesUtil.savePrefInt(getActivity(), "number_of_passangers", 1);
		PreferencesUtil.savePrefBool(getActivity(), "nonsmoking", false);
		PreferencesUtil.savePrefBool(getActivity(), "pay_mode", false);
		PreferencesUtil.savePrefBool(getActivity(), "aircondition", false);
		PreferencesUtil.savePrefBool(getActivity(), "kombi", false);
		PreferencesUtil.savePrefBool(getActivity(), "ring", false);
		PreferencesUtil.savePrefText(getActivity(), "payment_type", "cash");
	}

	private void initGui() {

		searchbar = (EditText) mainView.findViewById(R.id.search);

		startorder = (FrameLayout) mainView.findViewById(R.id.start_order);
		order_now = (RelativeLayout) mainView.findViewById(R.id.order_now);
		order_later = (RelativeLayout) mainView.findViewById(R.id.order_later);

		others = (ImageView) mainView.findViewById(R.id.others);

		order_now_tv = (TextView) mainView.findViewById(R.id.order_now_text);
		order_later_tv = (TextView) mainView.findViewById(R.id.order_later_text);

		startorder.setOnClickListener(this);
		order_now.setOnClickListener(this);
		order_later.setOnClickListener(this);
		others.setOnClickListener(this);

		searchbar.setOnEditorActionListener(new MyOnEditorActionListener());

		// Fills the field with the last known address, which is what the confirmation dialog and
		// house-number check read later.
		searchbar.setText(Global.address);
	}

	/**
	 * Builds the confirmation dialog into the dialog field without showing it; the start-order
	 * click shows it.
	 */
	@SuppressLint("NewApi")
	private void setUpAlertDialog() {
		// For an immediate order the time is stamped here for the message and again on send, so
		// the sent time is the moment of confirmation.
		if (!OrderDetails.preorder) {
			OrderDetails.setCurrentTimeForOrder();
		}
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

		String message = "";

		if (OrderDetails.preorder) {
			alertBuilder.setTitle(R.string.prder_dialog_title);

			// Pre-orders get an HTML message with bold labels for time and address, rendered by
			// Html.fromHtml; immediate orders only show the address.
			message += "<b>" + getActivity().getString(R.string.chk_order_datetime) + "</b><br />";
			message += OrderDetails.getFullOrderTimeString();
			message += "<br /><br />";
			message += "<b>" + getActivity().getString(R.string.chk_order_address) + "</b><br />";
			message += Global.address;
			message += "<br /><br />";
			message += getActivity().getString(R.string.chk_order_message);

			alertBuilder.setMessage(Html.fromHtml(message));

		} else {
			alertBuilder.setTitle(getActivity().getString(R.string.alert_title_did_you_mean_this_address));
			alertBuilder.setMessage(Global.address);
		}
		alertBuilder.setPositiveButton(R.string.send_button_send, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				boolean rjesenje = true;

				// The address is stored before the distance check, so it is saved even when the
				// order is then refused.
				saveAddressToMemory();

				if (!OrderDetails.preorder) {
					OrderDetails.setCurrentTimeForOrder();

					Location curmarker = new Location("clicked");
					// Global.lat and Global.lng must hold decimal text; Double.valueOf throws on
					// anything else.
					curmarker.setLatitude(Double.valueOf(Global.lat));
					curmarker.setLongitude(Double.valueOf(Global.lng));

					// Without a position fix the distance cannot be checked, and the order goes.
					float distancedrive = Global.mypos == null ? 0 : curmarker.distanceTo(Global.mypos);

					logger.showLog("Distance to target: " + distancedrive);

					// distanceTo returns metres, so a target 620 m from the device gives 620 > 500
					// and the order is refused with the distance dialog, while 300 m sends it.
					// Pre-orders skip this check entirely.
					if (distancedrive > 500) {
						rjesenje = false;
					}
				}

				if (rjesenje) {
					dialog.dismiss();

					// With Global.overHoney set, the task runs on the shared thread pool and need
					// not wait behind other AsyncTasks; otherwise execute() is used. The same
					// choice is made for every task in this class.
					if (Global.overHoney) {
						new SendOrder(getActivity(), getActivity().getSupportFragmentManager()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						new SendOrder(getActivity(), getActivity().getSupportFragmentManager()).execute();
					}
				} else {
					setupMoreThan2KMDistanceFromYou();
					dialog.dismiss();
				}
			}
		});

		alertBuilder.setNegativeButton(R.string.send_button_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});

		dialog = alertBuilder.create();
	}

	/**
	 * Lists the candidate addresses in Global.addresses_array; a pick goes to
	 * SelectingAddressClick, which geocodes it.
	 */
	@SuppressLint("NewApi")
	private void setUpListAlertDialog() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

		alertBuilder.setTitle(getActivity().getString(R.string.alert_title_which_address));
		alertBuilder.setItems(Global.addresses_array, new SelectingAddressClick());

		alertBuilder.setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});

		list_dialog = alertBuilder.create();
	}

	/**
	 * Skips the save when any entry of the in-memory list or the database is equal to
	 * Global.address; otherwise it adds to both, so the two stay in step.
	 */
	protected void saveAddressToMemory() {

		boolean skip = false;
		for (int i = 0; i < list_addresses.size(); i++) {
			if (list_addresses.get(i).equals(Global.address)) {
				skip = true;
			}
		}

		ArrayList<String> dbaddresses = dbhelper.getAllAddresses();

		for (int i = 0; i < dbaddresses.size(); i++) {
			if (dbaddresses.get(i).equals(Global.address)) {
				skip = true;
			}

		}

		if (skip) {
			logger.showLog("Save to database skipped, due to existing item.");
		} else {
			list_addresses.add(new AddressModel(Global.address));
			dbhelper.addAddress(Global.address);
		}
	}

	/**
	 * Appends every stored address to list_addresses, so callers that reload must clear the list
	 * first. It also replaces dbhelper with a new helper. managed is true only once the adapter
	 * exists.
	 */
	protected void loadAddressesFromMemory(boolean managed) {

		dbhelper = new SimpleDataBaseHelper(getActivity());
		ArrayList<String> dbaddresses = dbhelper.getAllAddresses();

		for (String s : dbaddresses) {
			list_addresses.add(new AddressModel(s));
		}

		if (managed)
			adapter.notifyDataSetChanged();
	}

	@SuppressLint("NewApi")
	private void setupAddressDialogNormalView() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

		alertBuilder.setTitle(getString(R.string.dialog_title_stored_address));
		String[] address_list = new String[list_addresses.size()];
		for (int i = 0; i < list_addresses.size(); i++) {
			address_list[i] = list_addresses.get(i).getAddress();

		}

		alertBuilder.setItems(address_list, new SelectItemClick());
		alertBuilder.setNegativeButton("Bezár", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alertBuilder.setPositiveButton("Szerkeszt", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				setupAddressDialog();

			}
		});

		AlertDialog address_dialog_n = alertBuilder.create();

		address_dialog_n.show();
	}

	@SuppressLint("InlinedApi")
	private void setupAddressDialog() {
		address_dialog = new Dialog(getActivity());
		address_dialog.setContentView(R.layout.dialog_layout_pick_address);
		address_dialog.setTitle(getString(R.string.dialog_title_stored_address));
		ListView list = (ListView) address_dialog.findViewById(R.id.list);
		TextView delete_all = (TextView) address_dialog.findViewById(R.id.delete_all);
		TextView delete_selected = (TextView) address_dialog.findViewById(R.id.delete_selected);
		TextView cancel = (TextView) address_dialog.findViewById(R.id.cancel);

		// The adapter shares list_addresses and gets this fragment as its ListItemClickedListener,
		// so its clicks arrive in selectedListItem.
		adapter = new DialogListAddressAdapter(getActivity(), list_addresses, this);
		list.setAdapter(adapter);

		logger.showLog("setOnItemClick...");

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				logger.showLog("ONCLICK");
				new MyOnClick(list_addresses.get(position).getAddress());
			}
		});

		delete_all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the memory list and the table together and closes the dialog.
				list_addresses.clear();
				dbhelper.deleteAllAddress();
				address_dialog.dismiss();

			}
		});

		delete_selected.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				for (AddressModel am : list_addresses) {
					if (am.isSelected()) {
						dbhelper.deleteAddress(am.getAddress());
						list_addresses.remove(am.getAddress());
						logger.showLog(am.getAddress() + " deleted");
					}

				}
				// After the selected rows are deleted from the database, the list is rebuilt from
				// it and the adapter notified, so the view shows only what the table still holds.
				list_addresses.clear();
				loadAddressesFromMemory(true);

			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				address_dialog.dismiss();

			}
		});
		address_dialog.show();
	}

	@SuppressLint("NewApi")
	private void setupNotFullActivationDialog() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setTitle(R.string.information);
		alertBuilder.setMessage(R.string.not_full_activation_alertdialog_text);
		alertBuilder.setNeutralButton(R.string.okay, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		dialog = alertBuilder.create();
		dialog.show();
	}

	@SuppressLint("NewApi")
	private void setupMoreThan2KMDistanceFromYou() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setTitle(R.string.information);
		alertBuilder.setMessage(R.string.alert_2km_text);
		alertBuilder.setNeutralButton(R.string.okay, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		dialog = alertBuilder.create();
		dialog.show();
	}

	@SuppressLint("NewApi")
	private void setupNotInBudapestAlertDialog() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setTitle(R.string.information);
		alertBuilder.setMessage(R.string.not_in_budapest);
		alertBuilder.setNeutralButton(R.string.okay, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		dialog = alertBuilder.create();
		dialog.show();
	}

	/**
	 * Geocodes address_temp; the result comes back through this fragment's onTaskExecuted.
	 */
	private void getLocByAdress() {
		logger.showLog("address_temp: " + address_temp);
		if (Global.overHoney) {
			new GetLocationByAddress(getActivity(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address_temp);
		} else {
			new GetLocationByAddress(getActivity(), this).execute(address_temp);
		}
	}

	/**
	 * Passes only an empty string, so the task works from the device position instead of a given
	 * point, and gets the search field to fill.
	 */
	private void getLocation() {
		if (Global.overHoney) {
			new GetAddressByLocation(getActivity(), searchbar).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		} else {
			new GetAddressByLocation(getActivity(), searchbar).execute("");
		}
	}

	private void getMyMap() {
		// Runs 500 ms after being posted, to give the map fragment committed in onCreateView time
		// to attach. getMap() returns null until the map is ready, and in that case this run
		// sets nothing up and tries again 500 ms later while the screen is shown.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				map = mapFragment.getMap();

				if (map != null) {
					map.setMyLocationEnabled(true);
					map.getUiSettings().setMyLocationButtonEnabled(false);

					// Back from settings with a tapped point kept, the marker returns there at
					// zoom 17. Both branches clear Global.fromSettings, so the restore happens
					// once.
					if (Global.fromSettings && Global.clickPos != null) {
						Global.fromSettings = false;

						map.addMarker(new MarkerOptions().draggable(true).position(Global.clickPos).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)));
						map.moveCamera(CameraUpdateFactory.newLatLngZoom(Global.clickPos, 17));
						map.animateCamera(CameraUpdateFactory.zoomTo(17), 2000, null);
						map.setOnMarkerDragListener(StartOrderScreen.this);
					} else {
						Global.fromSettings = false;
						// Otherwise the old tap is dropped and the marker goes to the device fix,
						// or to a fixed fallback point when there is no fix yet.
						Global.clickPos = null;

						LatLng pos;
						if (Global.mypos != null) {
							pos = new LatLng(Global.mypos.getLatitude(), Global.mypos.getLongitude());
						} else {
							pos = new LatLng(47.4812134, 19.1303031);
						}
						map.addMarker(new MarkerOptions().draggable(true).position(pos).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)));
						map.setOnMarkerDragListener(StartOrderScreen.this);
						map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 17));
						map.animateCamera(CameraUpdateFactory.zoomTo(17), 2000, null);

						// Asks the service for a fresh location only when its instance exists.
						if (ItaxikService.getInstance(getActivity()) != null) {
							ItaxikService.getInstance(getActivity()).getLocation();
						}
					}

					map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

						@Override
						public void onMapClick(LatLng latlng) {
							logger.showLog("Clicked On Map. lat:" + latlng.latitude + " | lng: " + latlng.longitude);

							if (Global.overHoney) {
								new GetAddressByLocation(getActivity(), searchbar).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(latlng.latitude),
										String.valueOf(latlng.longitude));
							} else {
								new GetAddressByLocation(getActivity(), searchbar).execute(String.valueOf(latlng.latitude), String.valueOf(latlng.longitude));
							}

							// The tap is kept in Global.clickPos so that returning from settings
							// can restore it.
							Global.clickPos = latlng;
							moveAndMarkMyMap(String.valueOf(latlng.latitude), String.valueOf(latlng.longitude), false);

						}
					});

					// Removes any pending copy of this runnable, so polling stops once the map is
					// set up.
					handler.removeCallbacks(this);
				} else if (getView() != null) {
					handler.postDelayed(this, 500);
				}
			}
		}, 500);

	}

	/**
	 * Defers the marker move by 500 ms through MapSetter; if the map is still null at that time,
	 * the move is dropped.
	 */
	private void moveAndMarkMyMap(String lat, String lng, boolean mypos) {
		logger.showLog("MoveAndMark_1 " + System.currentTimeMillis());
		handler.postDelayed(new MapSetter(lat, lng, mypos), 500);
		logger.showLog("MoveAndMark_2 " + System.currentTimeMillis());
	}

	/**
	 * Replaces whatever is on the map with one draggable marker at the given point and centres the
	 * camera there without changing the zoom.
	 */
	private class MapSetter implements Runnable {

		private String lat = "", lng = "";
		private boolean isMyLocation = false;

		public MapSetter(String lat, String lng, boolean isMyLocation) {
			this.lat = lat;
			this.lng = lng;
			this.isMyLocation = isMyLocation;
		}

		@Override
		public void run() {
			if (map != null) {

				map.clear();

				map.setMyLocationEnabled(true);
				map.getUiSettings().setMyLocationButtonEnabled(false);

				// Float.valueOf narrows the coordinates to float, about seven significant digits,
				// so 19.1234567 becomes roughly 19.123457.
				map.addMarker(new MarkerOptions().draggable(true).position(new LatLng(Float.valueOf(lat), Float.valueOf(lng)))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)));

				map.setOnMarkerDragListener(StartOrderScreen.this);
				map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(Float.valueOf(lat), Float.valueOf(lng))));
				handler.removeCallbacks(this);

			}
		}
	}

	/**
	 * The constructor itself fills the search field and starts the geocoding, with this object as
	 * the listener; creating it is the whole call.
	 */
	private class MyOnClick implements OnTaskExecutedListener {

		public MyOnClick(String address) {
			searchbar.setText(address);
			address_temp = address;
			logger.showLog("ONCLICK2");
			if (Global.overHoney) {
				new GetLocationByAddress(getActivity(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address_temp);
			} else {
				new GetLocationByAddress(getActivity(), this).execute(address_temp);
			}
		}

		@Override
		public void onTaskExecuted(boolean b) {
			if (b) {

				logger.showLog(" GetLocationByAddress OnTaskExecutedListener returned with status OK");
				logger.showLog(String.valueOf(Global.latlng.latitude) + " | " + String.valueOf(Global.latlng.longitude));

				if (OrderDetails.preorder) {
					logger.showLog("PreOrder");

					moveAndMarkMyMap(String.valueOf(Global.latlng.latitude), String.valueOf(Global.latlng.longitude), false);
				} else {
					logger.showLog("NotPreOrder");
					Location targetLoc = new Location("");
					targetLoc.setLatitude(Global.latlng.latitude);
					targetLoc.setLongitude(Global.latlng.longitude);

					Location myPos = new Location("");
					// Parses the stored device coordinates, which throws if they are not decimal
					// text; the distance found is only logged, and both branches move the marker
					// the same way.
					myPos.setLatitude(Double.parseDouble(Global.lat));
					myPos.setLongitude(Double.parseDouble(Global.lng));

					float dist = myPos.distanceTo(targetLoc);

					logger.showLog("Distance: " + dist);

					moveAndMarkMyMap(String.valueOf(Global.latlng.latitude), String.valueOf(Global.latlng.longitude), false);

				}

			} else {
				logger.showLog("Something went wrong");
			}

		}

	}

	@Override
	public void onClick(View v) {
		hide_keyboard(getActivity());

		switch (v.getId()) {

		case R.id.order_now:
			OrderDetails.preorder = false;
			order_now_tv.setTextColor(getResources().getColor(R.color.orange));
			order_later_tv.setTextColor(getResources().getColor(R.color.white));
			break;

		case R.id.order_later:
			OrderDetails.preorder = true;
			order_now_tv.setTextColor(getResources().getColor(R.color.white));
			order_later_tv.setTextColor(getResources().getColor(R.color.orange));
			showReminderPicker();
			break;

		case R.id.others:
			OtherSettingsScreen othersettings = new OtherSettingsScreen();
			FragmentTransaction fT = getActivity().getSupportFragmentManager().beginTransaction();
			fT.setCustomAnimations(R.anim.enter_from_down, R.anim.exit_to_down, R.anim.enter_from_down_2, R.anim.exit_to_down_2);
			fT.replace(R.id.fragment_container, othersettings, "OtherSettingsScreen");
			fT.addToBackStack("OtherSettingsScreen");
			fT.commit();
			break;

		case R.id.start_order:
			// An empty field shows a toast; otherwise the house-number test picks between the
			// confirmation dialog and the no-number dialog.
			if (!searchbar.getText().toString().equals("")) {

				// a digit after the first six characters is taken as the house number
				String patternString1 = "([0-9])";
				Pattern pattern = Pattern.compile(patternString1);
				String text = searchbar.getText().toString();
				// find(6) searches from index 6, and the length guard keeps that start within the
				// text, since find throws past the end. For "Fő utca 12" the digit at index 8
				// passes, while "12 Kossuth" has digits only before index 6 and fails.
				boolean hasHouseNumber = text.length() >= 6 && pattern.matcher(text).find(6);

				if (hasHouseNumber) {

					setUpAlertDialog();
					dialog.show();

				} else {
					showNoHouseNumberDialog();
				}

			} else {
				ToastUtils.showLongToastMessageDown(getActivity(), getActivity().getString(R.string.please_set_address));
			}
			break;

		default:
			break;
		}

	}

	private void showNoHouseNumberDialog() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setTitle(R.string.information);
		alertBuilder.setMessage(R.string.no_address_number);
		alertBuilder.setNeutralButton(R.string.okay, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		dialog = alertBuilder.create();
		dialog.show();
	}

	/**
	 * Handles the keyboard Done action: three fixed words open FragmentDrivers, and any other text
	 * is checked by CheckLocationByAddress, whose result returns to onTaskExecuted below.
	 */
	private class MyOnEditorActionListener implements TextView.OnEditorActionListener, OnTaskExecutedListener {

		@SuppressLint("DefaultLocale")
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {

				address_temp = searchbar.getText().toString();

				if (address_temp.toLowerCase(Locale.getDefault()).equals("mucsi") || address_temp.toLowerCase(Locale.getDefault()).equals("tusi")
						|| address_temp.toLowerCase(Locale.getDefault()).equals("itaxik")) {

					hide_keyboard(getActivity());

					FragmentDrivers drivers = new FragmentDrivers();
					FragmentTransaction fT = getActivity().getSupportFragmentManager().beginTransaction();
					fT.setCustomAnimations(R.anim.enter_from_down, R.anim.exit_to_down, R.anim.enter_from_down_2, R.anim.exit_to_down_2);
					fT.replace(R.id.fragment_container, drivers, "FragmentDrivers");
					fT.addToBackStack("FragmentDrivers");
					fT.commit();
				} else {

					if (Global.overHoney) {
						new CheckLocationByAddress(getActivity(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address_temp);
					} else {
						new CheckLocationByAddress(getActivity(), this).execute(address_temp);
					}

				}
			}

			// Returning false leaves the event unconsumed, so the default Done handling still
			// runs.
			return false;
		}

		@Override
		public void onTaskExecuted(boolean b) {
			if (b) {

				// Exactly one candidate is geocoded at once from the field text; zero or several
				// open the list dialog with whatever the array holds.
				if (Global.addresses_array.length == 1) {
					logger.showLog("Only One Address exists in db.");
					address_temp = searchbar.getText().toString();
					getLocByAdress();

				} else {
					setUpListAlertDialog();
					list_dialog.show();
				}

			} else {
				logger.showLog("Something went wrong");
			}

		}

	}

	private class SelectingAddressClick implements android.content.DialogInterface.OnClickListener, OnTaskExecutedListener {

		@SuppressLint("NewApi")
		@Override
		public void onClick(DialogInterface dialog, int which) {
			logger.showLog("Clicked on item...");
			searchbar.setText(Global.addresses_array[which]);
			address_temp = Global.addresses_array[which];
			if (Global.overHoney) {
				new GetLocationByAddress(getActivity(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address_temp);
			} else {
				new GetLocationByAddress(getActivity(), this).execute(address_temp);
			}
		}

		@Override
		public void onTaskExecuted(boolean b) {
			// Moves to Global.latlng for a list pick.
			moveAndMarkMyMap(String.valueOf(Global.latlng.latitude), String.valueOf(Global.latlng.longitude), false);

		}

	}

	@Override
	public void onTaskExecuted(boolean b) {
		if (b) {
			logger.showLog("OnTaskExecutedListener returned with status OK");
			moveAndMarkMyMap(String.valueOf(Global.latlng.latitude), String.valueOf(Global.latlng.longitude), false);
		} else {
			logger.showLog("Something went wrong");
		}
	}

	class GetToMyPlaceAction implements ActionBar.Action {

		public int getDrawable() {
			return R.drawable.my_location;
		}

		/**
		 * Starts a new device lookup and clears the kept tap; the marker and field move at once
		 * only when a fix is already known, using the current Global.address.
		 */
		public void performAction(View view) {
			getLocation();

			Global.clickPos = null;

			if (Global.mypos != null) {
				moveAndMarkMyMap(String.valueOf(Global.mypos.getLatitude()), String.valueOf(Global.mypos.getLongitude()), true);
				searchbar.setText(Global.address);
			}
		}
	}

	class MyAddresses implements ActionBar.Action {

		public int getDrawable() {
			return R.drawable.ic_my_addresses;
		}

		public void performAction(View view) {
			// With no saved addresses a toast appears instead of an empty dialog.
			if (list_addresses.size() > 0) {
				setupAddressDialogNormalView();
			} else {
				Toast.makeText(getActivity(), getString(R.string.you_do_not_have_any_saved_addresses), Toast.LENGTH_LONG).show();
			}
		}
	}

	private class SelectItemClick implements android.content.DialogInterface.OnClickListener {

		@SuppressLint("NewApi")
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();

			new MyOnClick(list_addresses.get(which).getAddress());

		}

	}

	@Override
	public void selectedListItem(String address) {
		logger.showLog("Clicked: " + address);
		new MyOnClick(address);
		address_dialog.dismiss();

	}

	@Override
	public void cancelledTimeOrDateDialog() {
		logger.showLog("Time Or Date cancelled");
		OrderDetails.preorder = false;
		order_now_tv.setTextColor(getResources().getColor(R.color.orange));
		order_later_tv.setTextColor(getResources().getColor(R.color.white));

	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity.actionBar.setTitle(R.string.actionbar_base_title);
	}

	/**
	 * The picker opens at the current time, and both buttons share dialog_onclick, which tells
	 * them apart by the button code.
	 */
	public void showReminderPicker() {

		DateTimePickerDialog dtpDialog = new DateTimePickerDialog(getActivity());
		dtpDialog.setIcon(R.drawable.ic_order_info);
		Calendar c = Calendar.getInstance(Locale.getDefault());
		dtpDialog.setDateTime(c);
		dtpDialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.datetimepicker_save), dialog_onclick);
		dtpDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(R.string.datetimepicker_cancel), dialog_onclick);
		dtpDialog.show();
	}

	DialogInterface.OnClickListener dialog_onclick = new DialogInterface.OnClickListener() {

		@SuppressLint("NewApi")
		public void onClick(DialogInterface dialog, int button) {
			try {
				// The class must be exactly DateTimePickerDialog; a subclass would not match and
				// the click would do nothing.
				if (dialog.getClass() == DateTimePickerDialog.class) {
					switch (button) {
					case DialogInterface.BUTTON_POSITIVE:

						DateTimePickerDialog reminderDl = (DateTimePickerDialog) dialog;
						Date date = reminderDl.getDate();

						// Copies the chosen date into the static OrderDetails fields read by the
						// confirmation message, and marks the pre-order time as set.
						OrderDetails.year = Helper.getYear(date);
						OrderDetails.month = Helper.getMonth(date);
						OrderDetails.day = Helper.getDay(date);
						OrderDetails.hour = Helper.getHour(date);
						OrderDetails.minute = Helper.getMinutes(date);
						Global.preorderset = true;

						logger.showLog("OrderDetails - Hour set: " + OrderDetails.hour);
						logger.showLog("OrderDetails - Minute set: " + OrderDetails.minute);
						logger.showLog("OrderDetails - FULL: " + OrderDetails.getFullOrderTimeString());
						logger.showLog("OrderDetails - Year set: " + OrderDetails.year);
						logger.showLog("OrderDetails - Month set: " + OrderDetails.month);
						logger.showLog("OrderDetails - Day set: " + OrderDetails.day);
						logger.showLog("OrderDetails - Date: " + OrderDetails.getOrderDateString());

						break;

					case DialogInterface.BUTTON_NEGATIVE:
						OrderDetails.preorder = false;
						order_now_tv.setTextColor(getResources().getColor(R.color.orange));
						order_later_tv.setTextColor(getResources().getColor(R.color.white));

						break;

					}
				}
			} catch (Exception ex) {
				// Any failure while reading the date is printed and swallowed, leaving the picker
				// closed with OrderDetails partly set.
				ex.printStackTrace();
			}

		}
	};

	@Override
	public void onMarkerDrag(Marker marker) {

	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		if (Global.overHoney) {
			new GetAddressByLocation(getActivity(), searchbar).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(marker.getPosition().latitude),
					String.valueOf(marker.getPosition().longitude));
		} else {
			new GetAddressByLocation(getActivity(), searchbar).execute(String.valueOf(marker.getPosition().latitude), String.valueOf(marker.getPosition().longitude));
		}

		Global.clickPos = marker.getPosition();

	}

	@Override
	public void onMarkerDragStart(Marker marker) {

	}

	public static void hide_keyboard(FragmentActivity activity) {
		// Forcing the soft-input mode hidden works even when no view has focus; the explicit hide
		// needs the focused view's window token.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		View cur_focus = activity.getCurrentFocus();
		if (cur_focus != null)
			inputMethodManager.hideSoftInputFromWindow(cur_focus.getWindowToken(), 0);
	}
}
