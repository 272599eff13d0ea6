/*
 * Shows the user's pre-orders fetched from the server, and lets a row be swiped away to delete
 * that order after the user confirms. onCreateView sets up the action bar, the list, its adapter
 * and the swipe listener, then starts the getPreOrders task. The task parses the JSON off the main
 * thread and adds the results to the list the adapter wraps. A swipe removes the row at once and
 * opens a dialog. Cancelling puts the order back, and confirming sends the delete through
 * DeleteOrder, whose result either shows a toast or restores the row as well.
 */
package hu.melvono.itaxiku.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import hu.melvono.itaxiku.MainActivity;
import hu.melvono.itaxiku.R;
import hu.melvono.itaxiku.adapters.PreOrdersAdapter;
import hu.melvono.itaxiku.asynctasks.DeleteOrder;
import hu.melvono.itaxiku.models.Order;
import hu.melvono.itaxiku.util.Blank;
import hu.melvono.itaxiku.util.Global;
import hu.melvono.itaxiku.util.JSONfunctions;
import hu.melvono.itaxiku.util.NavigationMenu;
import hu.melvono.itaxiku.util.SpecLogger;
import hu.melvono.itaxiu.interfaces.OnTaskExecutedListener;
import hu.melvono.itaxiu.interfaces.SwipeDismissListViewTouchListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class PreOrdersScreen extends BaseFragment {
	
	private View mainView;
	private SpecLogger logger = new SpecLogger("PreOrdersScreen");
	private SharedPreferences preferences;
	private List<Order> orders;
	private hu.melvono.itaxiku.adapters.PreOrdersAdapter adapter;
	
	private ListView listOfPreOrders;
	private TextView no_preorders;
	
	public AlertDialog dialog;
	
	/**
	 * The most recently swiped order. The cancel button and Deleter both use it to put the row
	 * back, and Deleter also sends its id for deletion.
	 */
	Order deleted_order;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This runs before super.onCreate, with the activity already attached. The "userId"
		// read from here builds the fetch URL.
		preferences = getActivity().getSharedPreferences("iTaxiku", Context.MODE_PRIVATE);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mainView = inflater.inflate(R.layout.fragment_orders, container, false);
		
		no_preorders = (TextView) mainView.findViewById(R.id.no_preorders);
		
		listOfPreOrders = (ListView) mainView.findViewById(R.id.list_orders);
		
		// Reset the actionbar
		MainActivity.actionBar.removeAllActions();
		MainActivity.actionBar.addAction(new Blank());
		NavigationMenu navm = new NavigationMenu(getActivity());
		navm.setSm(MainActivity.sm);
		MainActivity.actionBar.setHomeAction(navm);
		
		// The adapter wraps this same list, so the task fills it in place on the main thread and
		// only needs notifyDataSetChanged.
		orders = new ArrayList<Order>();
		adapter = new hu.melvono.itaxiku.adapters.PreOrdersAdapter(getActivity(), orders, getActivity().getSupportFragmentManager());
		listOfPreOrders.setAdapter(adapter);
		
		// The callback gets the dismissed positions in reverse order. Each one is removed from the
		// adapter straight away and gets its own confirmation dialog, and deleted_order ends up as
		// the last one handled.
		SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(listOfPreOrders, new SwipeDismissListViewTouchListener.OnDismissCallback() {
			@Override
			public void onDismiss(ListView listView, int[] reverseSortedPositions) {
				for (int position : reverseSortedPositions) {
					deleted_order = adapter.getItem(position);
					adapter.remove(adapter.getItem(position));
					setupDeleteDialog(position);
				}
				adapter.notifyDataSetChanged();
			}
		});
		listOfPreOrders.setOnTouchListener(touchListener);
		listOfPreOrders.setOnScrollListener(touchListener.makeScrollListener());
		
		// With Global.overHoney the task runs on the shared thread pool through executeOnExecutor;
		// otherwise it uses plain execute.
		if (Global.overHoney) {
			new getPreOrders().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new getPreOrders().execute();
		}
		
		// execute has already run onPreExecute on this thread, which cleared orders, and the
		// background work has not finished yet. So this test finds the list empty, and the screen
		// shows the message view with the progress text until onPostExecute decides what to show.
		if(!orders.isEmpty()) {
			hu.melvono.itaxiku.adapters.PreOrdersAdapter adapter = new hu.melvono.itaxiku.adapters.PreOrdersAdapter(getActivity(), orders, getActivity().getSupportFragmentManager());
			listOfPreOrders.setAdapter(adapter);
		}else {
			listOfPreOrders.setVisibility(View.GONE);
			no_preorders.setVisibility(View.VISIBLE);
		}
		
		// The flag is simply cleared on arrival, whether or not the push led here.
		if(Global.fromPreorderPush) {
			// Close the push view boolean
			Global.fromPreorderPush = false;
		}
		
		return mainView;
	}
	
	public class getPreOrders extends AsyncTask<String, String, Void> {
		
		private JSONObject json;
        private JSONArray array;
        // Filled off the main thread and handed to the adapter's list on it.
        private ArrayList<Order> found = new ArrayList<Order>();
        private boolean failed;
        
        @Override
        protected void onPreExecute() {
        	// Clearing here, on the main thread, drops rows from any earlier fetch before the new
        	// results are added in onPostExecute.
        	orders.clear();
        	super.onPreExecute();
        	no_preorders.setText("Adatok frissítése folxamatban!");
        }
        
		@Override
		protected Void doInBackground(String... pid) {
			try {
				JSONfunctions jParser = new JSONfunctions();

				// The user id saved under "userId" is appended to the endpoint. With no saved id
				// the empty default is used, so the request goes to the bare endpoint.
				String url = Global.API_GET_PREORDERS + preferences.getString("userId", "");
				logger.showLog("URL: " + url);
                
				json = jParser.getJSONFromUrl(url, "preorders");
				array = json.getJSONArray("preorders");

				// An empty array leaves found empty and failed false, which onPostExecute shows as
				// the no-history message.
				if (array.length() == 0 || array == null) {
					return null;
				} else {
					for (int i = 0; i < array.length(); i++) {
						JSONObject getvalue = array.getJSONObject(i);
						String phone = "";
						// "tphone" is optional and defaults to "". Every other key is required: a
						// missing one throws, and the catch below ends the loop and marks the
						// fetch failed.
						if(getvalue.has("tphone")) phone = getvalue.getString("tphone");
						
						Order order = new Order(
								getvalue.getString("id"),
								getvalue.getString("user_id"),
								getvalue.getString("address"),
								getvalue.getString("lat"),
								getvalue.getString("lng"),
								getvalue.getString("odate"),
								getvalue.getString("otime"),
								getvalue.getString("closed"),
								getvalue.getString("savedate"),
								getvalue.getString("passenger"),
								getvalue.getString("aircond"),
								getvalue.getString("wagon"), 
								getvalue.getString("ring"),
								getvalue.getString("pay_mode"), 
								getvalue.getString("itaxi_azonosito"), 
								getvalue.getString("rendszam"), 
								getvalue.getString("auto_tipus"), 
								getvalue.getString("auto_szin"), 
								getvalue.getString("nev"), 
								getvalue.getString("t_address_from_airport"), 
								getvalue.getString("t_arrival_datetime"), 
								getvalue.getString("t_aircraft_number"), 
								getvalue.getString("t_arrival_airport"), 
								getvalue.getString("t_departures_airport"), 
								getvalue.getString("t_baggage"), 
								getvalue.getString("t_table_text"), 
								getvalue.getString("t_type"), 
								getvalue.getInt("is_airport_order"), 
								getvalue.getString("preorder"),
								getvalue.getString("lemondott"),
								phone
								);
						found.add(order);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// An empty list swaps the progress text for the no-history message, and a failed fetch
			// for the error message.
			orders.addAll(found);
			if(!orders.isEmpty() && !failed) {
				adapter.notifyDataSetChanged();
				listOfPreOrders.setVisibility(View.VISIBLE);
				no_preorders.setVisibility(View.GONE);
			}else {
				listOfPreOrders.setVisibility(View.GONE);
				no_preorders.setVisibility(View.VISIBLE);
				no_preorders.setText(failed ? R.string.info_error_in_quering_datas : R.string.no_order_history);
			}
		}
		
    }
	
	/**
	 * The position argument is not read. The dialog acts on deleted_order, and the created dialog
	 * is kept in the public dialog field.
	 */
	public void setupDeleteDialog(int position) {
		// Set up and show alert dialog.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setTitle(R.string.information);
		alertBuilder.setMessage(getString(R.string.alert_dialog_msg_are_you_sure_about_deleting));
		alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				adapter.add(deleted_order);
				adapter.notifyDataSetChanged();
			}
		});
		alertBuilder.setPositiveButton(R.string.yes, new Deleter());
		dialog = alertBuilder.create();
		dialog.show();
	}
	
	/*
	 * 
	 * D E L E T E
	 * 
	 */
	public class Deleter implements DialogInterface.OnClickListener, OnTaskExecutedListener {
		@Override
		public void onTaskExecuted(boolean b) {
			if(b) { 
				Toast.makeText(getActivity(), getString(R.string.toast_you_successfully_deleted_the_element), Toast.LENGTH_SHORT).show();
			} else {
				// The order still exists: its row comes back.
				adapter.add(deleted_order);
				adapter.notifyDataSetChanged();
			}
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// The task gets this Deleter as its listener, so onTaskExecuted runs with the result
			// of this one deletion.
			new DeleteOrder(getActivity(), this).execute(deleted_order.getOrder_id());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MainActivity.actionBar.setTitle(R.string.active_order);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		MainActivity.actionBar.setTitle(R.string.actionbar_base_title);
	}
}
