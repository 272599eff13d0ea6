/*
 * Shows taxi orders as list rows, each with an icon for the order kind, a trimmed date and time,
 * the address and a colour-coded status, and lets the user open the order's details and delete it.
 * getView binds one row and sets a click listener that calls showAlert. showAlert builds an HTML
 * detail text for the order kind and adds a negative button whose action depends on whether the
 * order time is after the adapter's creation time. That button can lead to setupDeleteDialog,
 * whose confirmation hands a Deleter to the DeleteOrder task; the task calls the Deleter back with
 * the result, and on success it removes the matching row. The row background goes through the
 * shared bg field, so setBackground only works right when called after getView has set bg for the
 * current row.
 */
package hu.melvono.itaxiku.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import hu.melvono.itaxiku.R;
import hu.melvono.itaxiku.asynctasks.DeleteOrder;
import hu.melvono.itaxiku.models.Order;
import hu.melvono.itaxiku.util.Global;
import hu.melvono.itaxiku.util.SpecLogger;
import hu.melvono.itaxiu.interfaces.OnTaskExecutedListener;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OrdersAdapter extends ArrayAdapter<Order> {
	private SpecLogger logger = new SpecLogger("OrdersAdapter");
	
	private Context context;
	/**
	 * getView reads orders through this reference, while Deleter removes through the superclass;
	 * both start from the same list object given to the constructor.
	 */
	private List<Order> orders;
	/**
	 * Background view of the row getView is binding right now; setBackground reads it, so getView
	 * reassigns it before any setBackground call.
	 */
	private RelativeLayout bg;
	/**
	 * Detail dialog most recently built by showAlert, kept in a field so its anonymous button
	 * listeners can dismiss it.
	 */
	private AlertDialog alertDialog;
	/**
	 * Captured once in the constructor and never updated, so every "still ahead" check in
	 * showAlert compares against when the adapter was created, not when the row is clicked.
	 */
	private Date currentTime;
	
	public OrdersAdapter(Context context, List<Order> values) {
		super(context, R.layout.list_item_preorder, values);
		logger.showLog("OrdersAdapter Created");
		this.orders = values;
		this.context = context;
		currentTime = Calendar.getInstance().getTime();
	}
	
	
	/*
	 *  we need to make sure that we define this variables in order to pass them to the inner anon class
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Gyorsabb betöltés miatt csak akkor inflateljük, ha
		// nem használjuk már az Adaptert korábban a megjelenítésre.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// attachToRoot is false because the ListView adds the row itself; passing parent still
			// lets the layout params of the row root apply.
			convertView = inflater.inflate(R.layout.list_item_preorder, parent, false);
		}
		// Stored in the field rather than a local so setBackground below can reach it.
		bg = (RelativeLayout)convertView.findViewById(R.id.bg);
		TextView time = (TextView) convertView.findViewById(R.id.datetime);
		TextView address = (TextView) convertView.findViewById(R.id.address);
		ImageView orderInfo = (ImageView)convertView.findViewById(R.id.orderinfo);
		TextView status = (TextView)convertView.findViewById(R.id.status);
		
		final Order order = orders.get(position);
		// Final copies so the anonymous click listener can capture them.
		final int orderPosition = position;
		
		// Airport orders get a departure icon when type is "to" and the arrival icon for any other
		// type; all other orders get the plain info icon.
		if(order.getIs_airport() == 1 ){//Aiport Order
			if(order.getType().equals("to")){ //to
				orderInfo.setImageResource(R.drawable.ic_info_indulo);
			}else{//from
				orderInfo.setImageResource(R.drawable.ic_info_erkezo);
			}
		}else{//Normal Order
			orderInfo.setImageResource(R.drawable.ic_order_info);
		}
		
		// A 10-character date, a space and an 8-character HH:MM:SS time make 19 characters;
		// keeping the first 16 drops the seconds, so 08:15:00 shows as 08:15. A combined string
		// shorter than 16 characters makes substring throw StringIndexOutOfBoundsException.
		time.setText((order.getOrder_date() + " " + order.getOrder_time())
				.substring(0, 16));
		
		address.setText(order.getAddress());
		
		// Cancellation is checked first, so a canceled order shows as canceled on red even if it
		// is accepted; only non-canceled accepted orders get the yellow background.
		if(order.getLemondott().equals("1")){
			//Order was Canceled
			status.setText(R.string.order_canceled);
			setBackground(R.drawable.preorders_list_item_bg_piros);
			
		}
		else{
			// Order was Normal Order
			if(!order.isAccepted()){
				status.setText(R.string.order_not_done);
				setBackground(R.drawable.preorders_list_item_bg_piros);
				
			}else{
				status.setText(R.string.order_done);
				setBackground(R.drawable.preorders_list_item_bg_yellow);
			}
		}
		// The listener is set on every bind, replacing the one from the row's previous use, so a
		// recycled view opens the order it now shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAlert(order, orderPosition);
			}
		});
		return convertView;
	}
	
	/**
	 * NewApi lint is suppressed because the newer setBackground call is only reached when
	 * Global.overHoney is true; otherwise the older setBackgroundDrawable is used.
	 */
	@SuppressLint("NewApi")
	private void setBackground(int resource){
		if(Global.overHoney){
			bg.setBackground(context.getResources().getDrawable(resource));	
		}else{
			bg.setBackgroundDrawable(context.getResources().getDrawable(resource));	
		}
		
	}
		
	/**
	 * The text is built as HTML with bold labels and <br /> breaks and rendered by Html.fromHtml.
	 * Preorder "0" means a normal order. Otherwise is_airport 0 means a plain preorder, and
	 * anything else is an airport transfer, split by type "to" versus any other type.
	 */
	private void showAlert(final Order order, final int position){
		String alertTitle = "";
		String alertMessage = "";
		
		if(order.getPreorder().equals("0")){ //Normal Order
			alertTitle = getContext().getString(R.string.older_alert_normar_title);
			
			// For normal orders the status follows acceptance, and the driver and car lines below
			// appear only when the order is accepted.
			if(!order.isAccepted()){
				alertMessage = alertMessage + "<b>" + getContext().getString(R.string.status_not_done) + "</b><br />";
			}else{
				alertMessage = alertMessage + "<b>" + getContext().getString(R.string.status_done) + "</b><br />";
			}
			
			
			alertMessage = alertMessage + "<b>" + getContext().getString(R.string.older_alert_normar_id) + "</b><br />";
			alertMessage = alertMessage + order.getOrder_id() + "<br />";
			
			// Splitting on colons keeps only hours and minutes, so 08:15:00 becomes 08:15; a time
			// with no colon would make timeSplitted[1] throw ArrayIndexOutOfBoundsException.
			String[] timeSplitted = order.getOrder_time().split(":");
			
			alertMessage = alertMessage + "<b>" + getContext().getString(R.string.older_alert_normar_datetime) + "</b><br />";
			alertMessage = alertMessage + order.getOrder_date() + " " + timeSplitted[0] + ":" + timeSplitted[1] + "<br />";
			
			if(order.isAccepted()){
				alertMessage = alertMessage + "<b>" + getContext().getString(R.string.older_alert_normar_driver_id) + "</b><br />";			
				alertMessage = alertMessage + order.getPlate().toUpperCase(Locale.getDefault()) + "<br />";
				
				alertMessage = alertMessage + "<b>" + getContext().getString(R.string.older_alert_normar_taxi_type) + "</b><br />"; 
				alertMessage = alertMessage + order.getCar_type() + "<br />";
				
				alertMessage = alertMessage + "<b>" + getContext().getString(R.string.older_alert_normar_taxi_color) + "</b><br />";
				alertMessage = alertMessage + order.getCar_color() + "<br />";
				
				alertMessage = alertMessage + "<b>" + getContext().getString(R.string.older_alert_normar_driver_name) + "</b><br />";
				alertMessage = alertMessage + order.getDriver_name() + "<br />";
			}
			
		}else{ //Preorder 
			
			
			if(order.getIs_airport() == 0){ //Normal Preorder
				alertTitle = getContext().getString(R.string.order_alert_preorder_title);
				
				// Preorders only show canceled or done, with no not-done state, and their car and
				// driver lines are always shown.
				if(order.getLemondott().equals("1")){ //Order was canceled
					alertMessage = alertMessage + "<b>" + getContext().getString(R.string.status_canceled) + "</b><br />";
				}else{
					alertMessage = alertMessage + "<b>" + getContext().getString(R.string.status_done) + "</b><br />";
				}
				alertMessage = alertMessage + "<b>" + getContext().getString(R.string.order_alert_preorder_id) + "</b><br />";
				alertMessage = alertMessage + order.getOrder_id() + "<br />";
				
				
				String[] timeSplitted = order.getOrder_time().split(":");
				
				alertMessage = alertMessage + "<b>" + getContext().getString(R.string.order_alert_preorder_datetime) + "</b><br />";
				alertMessage = alertMessage +  order.getOrder_date() + " " + timeSplitted[0] + ":" + timeSplitted[1] + "<br />";
					
				alertMessage = alertMessage + "<b>" + getContext().getString(R.string.order_alert_taxi_id) + "</b><br />";
				alertMessage = alertMessage + order.getPlate().toUpperCase(Locale.getDefault()) + "<br />";
					
				alertMessage = alertMessage + "<b>" + getContext().getString(R.string.order_alert_taxi_type) + "</b><br />";
				alertMessage = alertMessage + order.getCar_type() + "<br />";
					
				alertMessage = alertMessage + "<b>" + getContext().getString(R.string.order_alert_taxi_color) + "</b><br />";
				alertMessage = alertMessage + order.getCar_color() + "<br />";
					
				alertMessage = alertMessage + "<b>" + getContext().getString(R.string.order_alert_driver_name) + "</b><br />";
				alertMessage = alertMessage + order.getDriver_name() + "<br />";
			}else{ //Airport Order
				// Default title for airport orders, replaced just below when type is "to".
				alertTitle = getContext().getString(R.string.order_alert_from_airport_title);
				
				if(order.getType().equals("to")){ //to
					alertTitle = getContext().getString(R.string.order_alert_transfer_to_airport_title);
					
					if(order.getLemondott().equals("1")){ //Order was canceled
						alertMessage = alertMessage + "<b>" + getContext().getString(R.string.status_canceled) + "</b><br />";
					}else{
						alertMessage = alertMessage + "<b>" + getContext().getString(R.string.status_done) + "</b><br />";
					}
					
					alertMessage = alertMessage + "<b>" + getContext().getString(R.string.order_alert_start_address) + "</b><br />";
					alertMessage = alertMessage + order.getAddress() + "<br />";
					
					alertMessage = alertMessage + "<b>" + getContext().getString(R.string.order_alert_terminal) + "</b><br />";
					alertMessage = alertMessage + order.getDepatures_airport() + "<br />";
					
					alertMessage = alertMessage + "<b>" + getContext().getString(R.string.order_alert_preorder_id) + "</b><br />";
					alertMessage = alertMessage + order.getOrder_id() + "<br />";
					
					
					String[] timeSplitted = order.getOrder_time().split(":");
					
					alertMessage = alertMessage + "<b>" + getContext().getString(R.string.order_alert_preorder_datetime) + "</b><br />";
					alertMessage = alertMessage +  order.getOrder_date() + " " + timeSplitted[0] + ":" + timeSplitted[1] + "<br />";
						
					alertMessage = alertMessage + "<b>" + getContext().getString(R.string.order_alert_taxi_id) + "</b><br />";
					alertMessage = alertMessage + order.getPlate().toUpperCase(Locale.getDefault()) + "<br />";
						
					alertMessage = alertMessage + "<b>" + getContext().getString(R.string.order_alert_taxi_type) + "</b><br />";
					alertMessage = alertMessage + order.getCar_type() + "<br />";
						
					alertMessage = alertMessage + "<b>" + getContext().getString(R.string.order_alert_taxi_color) + "</b><br />";
					alertMessage = alertMessage + order.getCar_color() + "<br />";
						
					alertMessage = alertMessage + "<b>" + getContext().getString(R.string.order_alert_driver_name) + "</b><br />";
					alertMessage = alertMessage + order.getDriver_name() + "<br />";
				}else{ //from
					
					// Only arriving airport orders show an in-progress status, chosen when the
					// order date is after currentTime; past ones fall back to canceled or done.
					if(order.getOrderDate().after(currentTime)){ //order is in progress yet.. have not come yet.
						alertMessage = alertMessage + "<b>" + getContext().getString(R.string.status_in_progress) + "</b><br />";
					}else{
						if(order.getLemondott().equals("1")){ //Order was canceled
							alertMessage = alertMessage + "<b>" + getContext().getString(R.string.status_canceled) + "</b><br />";
						}else{
							alertMessage = alertMessage + "<b>" + getContext().getString(R.string.status_done) + "</b><br />";
						}	
					}
					
					alertMessage = alertMessage + "<b>" + getContext().getString(R.string.order_alert_arrival_terminal) + "</b><br />";
					alertMessage = alertMessage + order.getArrival_airport() + "<br />";
					
					alertMessage = alertMessage + "<b>" + getContext().getString(R.string.order_alert_target_address) + "</b><br />";
					alertMessage = alertMessage + order.getAddres_from_airport() + "<br />";
					
					alertMessage = alertMessage + "<b>" + getContext().getString(R.string.order_alert_arrival_datetime) + "</b><br />";
					// Arrival datetime is appended as stored, without the hours-and-minutes
					// trimming applied to order times.
					alertMessage = alertMessage + order.getArrival_datetime() + "<br />";
					
					alertMessage = alertMessage + "<b>" + getContext().getString(R.string.order_alert_preorder_id) + "</b><br />";
					alertMessage = alertMessage + order.getOrder_id() + "<br />";
						
					alertMessage = alertMessage + "<b>" + getContext().getString(R.string.order_alert_taxi_id) + "</b><br />";
					alertMessage = alertMessage + order.getPlate().toUpperCase(Locale.getDefault()) + "<br />";
						
					alertMessage = alertMessage + "<b>" + getContext().getString(R.string.order_alert_taxi_type) + "</b><br />";
					alertMessage = alertMessage + order.getCar_type() + "<br />";
						
					alertMessage = alertMessage + "<b>" + getContext().getString(R.string.order_alert_taxi_color) + "</b><br />";
					alertMessage = alertMessage + order.getCar_color() + "<br />";
						
					alertMessage = alertMessage + "<b>" + getContext().getString(R.string.order_alert_driver_name) + "</b><br />";
					alertMessage = alertMessage + order.getDriver_name() + "<br />";
					
				}				
			}
		}
		
		
		
		alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(alertTitle);
		alertDialog.setMessage(Html.fromHtml(alertMessage));
		// OK only closes the dialog.
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.order_alert_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
			}
		});

		
		// Negative button choice: a future canceled order offers delete, a future active order
		// offers only a close button, and any order not after currentTime offers delete.
		if(order.getOrderDate().after(currentTime)){ //order is in progress yet.. have not come yet
			
			if(order.getLemondott().equals("1")){//only can delete canceled orders
				//Order was Canceled so we gonna delete it.
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getContext().getString(R.string.older_alert_delete_archve_item) , new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The details dialog is closed before setupDeleteDialog opens the
						// confirmation.
						alertDialog.dismiss();
						setupDeleteDialog(position, order);
					}
				});
			}else{
				//Order is still pending, this button only closes the dialog
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.order_cancel_from_dialog), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
					}
				});
			}
		}else{
			//Order was delivered so we gonna delete it.
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getContext().getString(R.string.older_alert_delete_archve_item) , new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.dismiss();
					setupDeleteDialog(position, order);
				}
			});
		}
		
		alertDialog.show();
	}
	
	
	
	/*
	 * Delete Order
	 * 
	 */
	public void setupDeleteDialog(int position, final Order order){
		// Deleting needs a second confirmation: cancel just dismisses, and only yes hands the
		// order id and position to a new Deleter, which sends the request.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setTitle(R.string.information);
		alertBuilder.setMessage(R.string.alert_dialog_msg_are_you_sure_about_deleting);
		alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertBuilder.setPositiveButton(R.string.yes, new Deleter(order.getOrder_id(), position));
		AlertDialog dialog = alertBuilder.create();
		dialog.show();
	}
	
	/**
	 * Sends the delete request for one order id and, on success, removes the row of that order,
	 * wherever earlier removals have moved it.
	 */
	public class Deleter implements DialogInterface.OnClickListener, OnTaskExecutedListener
	{
		private int position;
		private String order_id;
		
		public Deleter(String order_id, int position){
			this.order_id = order_id;
			this.position = position;
		}
		
		
		@Override
		public void onTaskExecuted(boolean success) {
			// On failure nothing changes: no toast is shown and the row stays.
			if(success){
				Toast.makeText(context, R.string.toast_you_successfully_deleted_the_element, Toast.LENGTH_SHORT).show();
				// The item is looked up by order id at completion time, not by position.
				for (int i = 0; i < OrdersAdapter.this.getCount(); i++)
					if (OrdersAdapter.this.getItem(i).getOrder_id().equals(order_id)) {
						// Only the first row with a matching id is removed; if none matches, the
						// list is left as it is.
						OrdersAdapter.this.remove(OrdersAdapter.this.getItem(i));
						// Stopping here matters because the removal shrinks getCount and shifts
						// later rows down by one.
						break;
					}
				// Makes the list rebind its rows; this runs after a success even when no row
				// matched.
				OrdersAdapter.this.notifyDataSetChanged();
			}
		}
		
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The confirmation is closed before the request starts; DeleteOrder gets this Deleter
			// as its listener, and the result comes back through onTaskExecuted.
			dialog.dismiss();
			new DeleteOrder(context, this).execute(new String[]{order_id});
		}
		
	}
}
