/*
 * Lists the user's orders fetched from the server and deletes a swiped row after the user
 * confirms. onCreate gets the "iTaxiku" preferences, whose userId the getOrders task appends to
 * the orders URL. onCreateView binds the adapter to the shared orders list, wires swipe dismissal
 * and starts the task. A dismissed row leaves the list at once and is kept in deleted_order. The
 * dialog then either puts it back on cancel, or starts DeleteOrder through Deleter, which restores
 * the row if the task reports failure. getOrders parses orders off the main thread and adds them
 * to the shared list only in onPostExecute.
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
import hu.melvono.itaxiku.adapters.OrdersAdapter;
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

/**
 * 
 * @brief Rendelések lekérdezése és megjelenítése.
 * A listabol elcsusztatott rendeles megerosites utan torlesre kerul a szerveren.
 *
 */
@SuppressLint("NewApi")
public class OrdersScreen extends BaseFragment{

	private OrdersAdapter adapter;
	private ListView listOfOrders;
	private SharedPreferences preferences;
	private View mainView;
	private TextView no_orders;
	public AlertDialog dialog;
	
	private List<Order> orders;
	
	private SpecLogger logger = new SpecLogger("OrdersScreen");

	@Override
	public void onCreate (Bundle savedInstanceState) {
		// getActivity is already available in onCreate because the fragment is attached before it.
		preferences = getActivity ().getSharedPreferences ("iTaxiku", Context.MODE_PRIVATE);
		super.onCreate (savedInstanceState);
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView (inflater, container, savedInstanceState);
		mainView = inflater.inflate (R.layout.fragment_orders, container, false);
		
		no_orders = (TextView)mainView.findViewById(R.id.no_preorders);
		
		listOfOrders = (ListView) mainView.findViewById (R.id.list_orders);
		
		MainActivity.actionBar.removeAllActions();
		MainActivity.actionBar.addAction(new Blank());
		NavigationMenu navm = new NavigationMenu(getActivity());
		navm.setSm(MainActivity.sm);
		MainActivity.actionBar.setHomeAction (navm);

		// The adapter wraps this same list, which getOrders clears and refills, so changes show
		// after notifyDataSetChanged.
		orders = new ArrayList<Order>();
		adapter = new OrdersAdapter(getActivity(), orders);
		listOfOrders.setAdapter(adapter);
		
		SwipeDismissListViewTouchListener touchListener =
		        new SwipeDismissListViewTouchListener(
		        		listOfOrders,
		                new SwipeDismissListViewTouchListener.OnDismissCallback() {
		                    @Override
		                    public void onDismiss(ListView listView, int [] reverseSortedPositions) {
		                        // Positions arrive highest first, so removing one row never shifts
		                        // the index of a row still to be removed. Each dismissed position
		                        // opens its own confirmation dialog.
		                        for (int position : reverseSortedPositions) {
		                        	deleted_order = adapter.getItem(position);
		                            adapter.remove(adapter.getItem(position));
		                            setupDeleteDialog(position);
		                        }
		                        adapter.notifyDataSetChanged();
		                    }
		                });
		listOfOrders.setOnTouchListener(touchListener);
		// Setting this scroll listener is required to ensure that during ListView scrolling,
		// we don't look for swipes.
		listOfOrders.setOnScrollListener(touchListener.makeScrollListener());
		
		if (Global.overHoney)
			new getOrders().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new getOrders().execute();

		return mainView;
	}

	
	/**
	 * Shared by the cancel listener and Deleter, so both act on the order swiped most recently.
	 */
	Order deleted_order;
	/**
	 * 
	 * @brief Megerositest ker a torles elott. Megerosites eseten a szervernek
	 * elkuldi a torlest, megse eseten visszateszi az elemet a listaba.
	 * 
	 * @param position Argumentumkent a csuszkalt (torlendo) elemet tartalmazza.
	 */
	public void setupDeleteDialog (final int position) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder (getActivity ());
		alertBuilder.setTitle (R.string.information);
		alertBuilder.setMessage (R.string.alert_dialog_msg_are_you_sure_about_deleting);
		alertBuilder.setNegativeButton (R.string.cancel, new DialogInterface.OnClickListener () {
			
			@Override
			public void onClick (DialogInterface dialog, int which) {
				dialog.dismiss ();
				// add appends at the end. For example, cancelling the removal of row 2 of 5 puts
				// that order back as the last row.
				adapter.add (deleted_order);
				adapter.notifyDataSetChanged ();
			}
		});
		alertBuilder.setPositiveButton (R.string.yes, new Deleter ());
		dialog = alertBuilder.create ();
		dialog.show ();
	}
	
	
	public class Deleter implements DialogInterface.OnClickListener,OnTaskExecutedListener {

		@Override
		public void onClick (DialogInterface dialog, int which) {
			dialog.dismiss();
			// Deleter registers itself as the listener, so DeleteOrder's result arrives in its
			// onTaskExecuted.
			new DeleteOrder (getActivity(),this).execute(deleted_order.getOrder_id());
		}
		
		@Override
		public void onTaskExecuted(boolean b) {
			// On success the row is already gone from the list, so only the toast is needed.
			if (b)
				Toast.makeText(getActivity(), R.string.toast_you_successfully_deleted_the_element, Toast.LENGTH_SHORT).show ();
			else {
				// The order still exists: its row comes back.
				adapter.add (deleted_order);
				adapter.notifyDataSetChanged ();
			}
		}
		
	}

	public class getOrders extends AsyncTask<String, String, Void>{
		private JSONArray array;
		private JSONObject json;
		// Filled off the main thread and handed to the adapter's list on it.
		private ArrayList<Order> found = new ArrayList<Order>();
		private boolean failed;

		@Override
		protected void onPreExecute(){
			// Runs on the main thread before doInBackground, so the adapter's list is never
			// changed from the background thread.
			orders.clear();
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(String... pid){
			try {
				JSONfunctions jParser = new JSONfunctions();
				// With no saved userId, an empty string is appended to the base URL.
				String url = Global.API_GET_ORDERS + preferences.getString("userId", "");
				logger.showLog("URL: "+url);
				json = jParser.getJSONFromUrl(url, "orders");
				array = json.getJSONArray("orders");
				
				if (array.length()!=0 && array!=null) {
					for (int i=0; i<array.length(); i++) {
						JSONObject o = array.getJSONObject(i);
						// Every field is read with getString or getInt, so one missing key throws
						// JSONException, which sets failed and ends the loop.
						Order order = new Order(o.getString("id"), o.getString("user_id"),
								o.getString("address"), o.getString("lat"), o.getString("lng"),
								o.getString("odate"), o.getString("otime"), o.getString("closed"),
								o.getString("savedate"), o.getString("passenger"), o.getString("aircond"),
								o.getString("wagon"), o.getString("ring"), o.getString("pay_mode"),
								o.getString("itaxi_azonosito"), o.getString("rendszam"), o.getString("auto_tipus"),
								o.getString("auto_szin"), o.getString("nev"), o.getString("t_address_from_airport"),
								o.getString("t_arrival_datetime"), o.getString("t_aircraft_number"),
								o.getString("t_arrival_airport"), o.getString("t_departures_airport"), o.getString("t_baggage"),
								o.getString("t_table_text"), o.getString("t_type"), o.getInt("is_airport_order"), o.getString("preorder"),
								o.getString("lemondott"), "");
			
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
		protected void onPostExecute (Void result){
			super.onPostExecute (result);
			// Orders parsed before a failure are still added, but when failed is set the error
			// text is shown instead of the list.
			orders.addAll(found);
			if (!orders.isEmpty() && !failed) {
				adapter.notifyDataSetChanged();
				listOfOrders.setVisibility(View.VISIBLE);
				no_orders.setVisibility(View.GONE);
			} else {
				listOfOrders.setVisibility(View.GONE);
				no_orders.setVisibility(View.VISIBLE);
				// The failed flag chooses between the query-error text and the empty-history text.
				no_orders.setText(failed ? R.string.info_error_in_quering_datas : R.string.no_order_history);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MainActivity.actionBar.setTitle(R.string.order_history);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Puts back the base title when this screen is destroyed, after the title was changed in
		// onResume.
		MainActivity.actionBar.setTitle(R.string.actionbar_base_title);
	}
}
