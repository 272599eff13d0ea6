/*
 * Shows pre-orders as list rows and opens an HTML details dialog for the tapped order. Each row is
 * colored by whether its order time is after a time snapshot taken when the adapter was built. The
 * details dialog takes one of three layouts: normal, transfer to the airport, or transfer from the
 * airport. Future orders get a cancel button and, when a driver phone is known, a call button.
 * Cancelling runs CancelPreOrder with the adapter as listener, and the adapter then rebuilds the
 * orders screen. Past orders get a delete button that leads to a confirmation whose Deleter runs
 * DeleteOrder. The fields bg and alertDialog are shared across rows, so each getView or showAlert
 * call overwrites them.
 */
package hu.melvono.itaxiku.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import hu.melvono.itaxiku.asynctasks.CancelPreOrder;
import hu.melvono.itaxiku.asynctasks.DeleteOrder;
import hu.melvono.itaxiku.fragments.OrdersScreen;
import hu.melvono.itaxiku.models.Order;
import hu.melvono.itaxiku.util.Global;
import hu.melvono.itaxiku.util.SpecLogger;
import hu.melvono.itaxiu.interfaces.OnTaskExecutedListener;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the row adapter and also as the completion listener for CancelPreOrder.
 */
public class PreOrdersAdapter extends ArrayAdapter<Order> implements OnTaskExecutedListener {

	/**
	 * Same list object handed to the superclass, so getView reading from it sees rows removed
	 * through ArrayAdapter.remove.
	 */
	private List<Order> orders;
	private SpecLogger logger = new SpecLogger("PreOrdersAdapter");
	private Context context;
	/**
	 * Background view of the row most recently bound in getView; setBackground paints whatever
	 * this holds, so it must be assigned before that call.
	 */
	private RelativeLayout bg;
	private FragmentManager fm;
	/**
	 * Taken once at construction; every in-progress or done decision compares against this
	 * snapshot, so an order whose time passes while the list is open still counts as in progress.
	 */
	private Date currentTime;
	/**
	 * Details dialog currently built by showAlert; its button handlers dismiss it through this
	 * field rather than through their dialog argument.
	 */
	private AlertDialog alertDialog;
	private int pos;

	public PreOrdersAdapter(Context context, List<Order> orders, FragmentManager fm) {
		super(context, R.layout.list_item_preorder, orders);
		logger.showLog("PreOrdersAdapter Created");
		this.orders = orders;
		this.context = context;
		this.fm = fm;
		currentTime = Calendar.getInstance().getTime();
	}

	/** {@inheritDoc} */
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Reuses a recycled row when one is passed and inflates only otherwise; attachToRoot is
		// false because the list attaches the row itself.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item_preorder, parent, false);
		}

		Date actTime;
		bg = (RelativeLayout) convertView.findViewById(R.id.bg);
		TextView time = (TextView) convertView.findViewById(R.id.datetime);
		TextView address = (TextView) convertView.findViewById(R.id.address);
		TextView status = (TextView) convertView.findViewById(R.id.status);
		ImageView orderInfo = (ImageView) convertView.findViewById(R.id.orderinfo);

		final Order order = orders.get(position);
		// Final copy of the position for the click listener below.
		final int clickPosition = position;
		// Origin can be airport and non-airport as well
		if (order.getIs_airport() == 1) {
			// Only airport orders choose between the two info icons; any type other than "to" gets
			// ic_info_erkezo, and getType() must not be null here.
			if (order.getType().equals("to")) {
				orderInfo.setImageResource(R.drawable.ic_info_indulo);
			} else {
				orderInfo.setImageResource(R.drawable.ic_info_erkezo);
			}
		} else {
			orderInfo.setImageResource(R.drawable.ic_order_info);
		}

		// Keeps the first 16 characters of date, space and time. A 10-character date plus " " plus
		// "14:05:00" is 19 characters, so the seconds are cut and the row ends in "14:05". The
		// joined text must be at least 16 characters long.
		time.setText((order.getOrder_date() + " " + order.getOrder_time()).toString().substring(0, 16));
		address.setText(order.getAddress());
		logger.showLog("actudaltime " + order.getOrder_date().toString());
		logger.showLog("currenttime " + currentTime.toString());
		actTime = order.getOrderDate();
		// Date.after is strict, so an order whose time equals the snapshot counts as done.
		if (actTime.after(currentTime)) {
			status.setText(R.string.preorder_in_progress);
			setBackground(R.drawable.preorders_list_item_bg_green);
		} else {
			status.setText(R.string.preorder_done);
			setBackground(R.drawable.preorders_list_item_bg_yellow);
		}
		// Padding is set after the background because applying a drawable background can replace
		// the view's padding with the drawable's own.
		bg.setPadding(10, 10, 10, 10);

		// The listener is set on every bind, so a recycled row opens the order now at this
		// position, not the one it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAlert(order, clickPosition);
			}
		});
		return convertView;
	}

	@SuppressLint("NewApi")
	private void setBackground(int id) {
		// Chooses between setBackground and the older setBackgroundDrawable by the
		// Global.overHoney flag; the lint suppression covers the newer call.
		if (Global.overHoney)
			bg.setBackground(context.getResources().getDrawable(id));
		else
			bg.setBackgroundDrawable(context.getResources().getDrawable(id));
	}

	/**
	 * Branches on is_airport 0 for a normal pre-order; otherwise it branches on type "to" versus
	 * anything else. Each branch appends bold labels followed by values, joined with <br />, into
	 * one HTML string.
	 */
	private void showAlert(final Order order, final int position) {
		String message = "";
		String title;
		String[] timeSplitted;
		if (order.getIs_airport() == 0) {
			// normal preorder
			title = getContext().getString(R.string.order_alert_preorder_title);

			if (order.getOrderDate().after(currentTime)) {
				message += "<b>Státusz: Folyamatban</b><br />";
			} else {
				message += "<b>Státusz: Teljesült</b><br />";
			}

			message += "<b>" + getContext().getString(R.string.order_alert_preorder_id) + "</b><br />"
					+ order.getOrder_id() + "<br />";
			// Keeps hours and minutes only, so "14:05:00" becomes "14:05". The time needs at least
			// one colon or index 1 is out of range.
			timeSplitted = order.getOrder_time().split(":");
			message += "<b>" + getContext().getString(R.string.order_alert_preorder_datetime) + "</b><br />"
					+ order.getOrder_date() + " " + timeSplitted[0] + ":" + timeSplitted[1] + "<br />";

			message += "<b>" + getContext().getString(R.string.order_alert_taxi_id) + "</b><br />"
					+ order.getPlate().toUpperCase(Locale.getDefault()) + "<br />";
			message += "<b>" + getContext().getString(R.string.order_alert_taxi_type) + "</b><br />"
					+ order.getCar_type() + "<br />";
			message += "<b>" + getContext().getString(R.string.order_alert_taxi_color) + "</b><br />"
					+ order.getCar_color() + "<br />";
			message += "<b>" + getContext().getString(R.string.order_alert_driver_name) + "</b><br />"
					+ order.getDriver_name() + "<br />";

		} else if (order.getType().equals("to")) {
			// transfer TO the airport
			title = getContext().getString(R.string.order_alert_transfer_to_airport_title);

			if (order.getOrderDate().after(currentTime)) {
				message += "<b>Státusz: Folyamatban</b><br />";
			} else {
				message += "<b>Státusz: Teljesült</b><br />";
			}

			message += "<b>" + getContext().getString(R.string.order_alert_start_address) + "</b><br />"
					+ order.getAddress() + "<br />";
			message += "<b>" + getContext().getString(R.string.order_alert_terminal) + "</b><br />"
					+ order.getDepatures_airport() + "<br />";

			message += "<b>" + getContext().getString(R.string.order_alert_preorder_id) + "</b><br />"
					+ order.getOrder_id() + "<br />";
			timeSplitted = order.getOrder_time().split(":");
			message += "<b>" + getContext().getString(R.string.order_alert_preorder_datetime) + "</b><br />"
					+ order.getOrder_date() + " " + timeSplitted[0] + ":" + timeSplitted[1] + "<br />";

			message += "<b>" + getContext().getString(R.string.order_alert_taxi_id) + "</b><br />"
					+ order.getPlate().toUpperCase(Locale.getDefault()) + "<br />";
			message += "<b>" + getContext().getString(R.string.order_alert_taxi_type) + "</b><br />"
					+ order.getCar_type() + "<br />";
			message += "<b>" + getContext().getString(R.string.order_alert_taxi_color) + "</b><br />"
					+ order.getCar_color() + "<br />";
			message += "<b>" + getContext().getString(R.string.order_alert_driver_name) + "</b><br />"
					+ order.getDriver_name() + "<br />";

		} else {
			// transfer FROM the airport
			title = getContext().getString(R.string.order_alert_from_airport_title);
			
			if (order.getOrderDate().after(currentTime)) {
				message += "<b>Státusz: Folyamatban</b><br />";
			} else {
				message += "<b>Státusz: Teljesült</b><br />";
			}
			
			// The from-airport layout shows the arrival datetime as stored, without the
			// hour:minute trimming used by the other two branches.
			message += "<b>" + getContext().getString(R.string.order_alert_arrival_terminal) + "</b><br />"
					+ order.getArrival_airport() + "<br />";
			message += "<b>" + getContext().getString(R.string.order_alert_target_address) + "</b><br />"
					+ order.getAddres_from_airport() + "<br />";

			message += "<b>" + getContext().getString(R.string.order_alert_arrival_datetime) + "</b><br />"
					+ order.getArrival_datetime() + "<br />";
			message += "<b>" + getContext().getString(R.string.order_alert_preorder_id) + "</b><br />"
					+ order.getOrder_id() + "<br />";

			message += "<b>" + getContext().getString(R.string.order_alert_taxi_id) + "</b><br />"
					+ order.getPlate().toUpperCase(Locale.getDefault()) + "<br />";
			message += "<b>" + getContext().getString(R.string.order_alert_taxi_type) + "</b><br />"
					+ order.getCar_type() + "<br />";
			message += "<b>" + getContext().getString(R.string.order_alert_taxi_color) + "</b><br />"
					+ order.getCar_color() + "<br />";
			message += "<b>" + getContext().getString(R.string.order_alert_driver_name) + "</b><br />"
					+ order.getDriver_name() + "<br />";
		}
		// Uses create() and then setButton so that the negative and neutral buttons can be added
		// conditionally below.
		alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(Html.fromHtml(message));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getContext().getString(R.string.order_alert_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
			}
		});

		// The same strict snapshot comparison used for the row color decides the buttons. Future
		// orders can be cancelled, and past ones can only be removed from the archive.
		if (order.getOrderDate().after(currentTime)) {
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getContext().getString(R.string.order_cancel_from_dialog),
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
							deletePreOrder(order.getOrder_id());
						}
					});
			
			// The call button appears only for a non-null, non-empty driver phone.
			if (order.getDriverPhone() != null && !order.getDriverPhone().equals("")) {
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
						getContext().getString(R.string.call_driver),
						new android.content.DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog, int which) {
								alertDialog.dismiss();
								final AlertDialog callingDialog;
								callingDialog = new AlertDialog.Builder(context).create();
								callingDialog.setTitle(getContext().getString(R.string.call_driver));
								callingDialog.setMessage(getContext().getString(R.string.call_driver_message) + order.getDriverPhone());
								callingDialog.setButton(AlertDialog.BUTTON_POSITIVE, getContext().getString(R.string.call_driver_call), new DialogInterface.OnClickListener() {
	
									@Override
									public void onClick(DialogInterface dialog, int which) {
										callingDialog.dismiss();
										// ACTION_DIAL opens the dialer with the number filled in
										// and leaves placing the call to the user.
										Intent dial = new Intent();
										dial.setAction("android.intent.action.DIAL");
										dial.setData(Uri.parse("tel:" + order.getDriverPhone()));
										context.startActivity(dial);
									}
								});
								callingDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getString(R.string.call_driver_cancel), new DialogInterface.OnClickListener() {
	
									@Override
									public void onClick(DialogInterface dialog, int which) {
										callingDialog.dismiss();
									}
								});
								callingDialog.show();
							}
						});
			}
			
		} else {
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getContext().getString(R.string.older_alert_delete_archve_item),
					new android.content.DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
							// Leads to a second confirmation before anything is deleted.
							setupDeleteDialog(position, order);
						}
					});
		}
		alertDialog.show();
	}

	@SuppressLint("NewApi")
	private void deletePreOrder(String oid) {
		// On the overHoney path the task runs on the thread pool executor, so it runs alongside
		// other AsyncTasks instead of queuing behind them on the default serial executor.
		if (Global.overHoney)
			new CancelPreOrder(context, this, oid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new CancelPreOrder(context, this, oid).execute();

	}

	/**
	 * Builds the delete confirmation; cancel only closes it, and yes hands the order id and
	 * position to a Deleter.
	 */
	public void setupDeleteDialog(final int position, final Order order) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setTitle(R.string.preorder_delete);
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
	 * Acts as both the confirmation's click handler and the listener given to DeleteOrder. Its
	 * onTaskExecuted is therefore the one that receives the delete result, not the adapter's own.
	 * It stores the position but looks the row up by order id.
	 */
	public class Deleter implements DialogInterface.OnClickListener,
			OnTaskExecutedListener {

		private String order_id;
		private int position;

		public Deleter(String order_id, int position) {
			this.order_id = order_id;
			this.position = position;
		}

		@Override
		public void onTaskExecuted(boolean success) {
			// A failed delete leaves the list unchanged and shows no message.
			if (success) {
				Toast.makeText(context, R.string.toast_you_successfully_deleted_the_element, Toast.LENGTH_SHORT).show();
				// Removes the row of the deleted order, wherever earlier removals have moved it.
				// ArrayAdapter.remove also edits the shared orders list.
				for (int i = 0; i < getCount(); i++)
					if (getItem(i).getOrder_id().equals(order_id)) {
						remove(getItem(i));
						break;
					}
				notifyDataSetChanged();
			}

		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Uses plain execute with the order id as the task parameter, unlike the executor
			// choice in deletePreOrder.
			new DeleteOrder(context, this).execute(order_id);

		}
	}
	
	/**
	 * Runs after a cancel whatever success says. It pops the top back stack entry, then replaces
	 * fragment_container with a new OrdersScreen tagged and stacked as "OrderScreen", so the
	 * orders are shown again from scratch.
	 */
	@Override
	public void onTaskExecuted(boolean success) {
		fm.popBackStack();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fragment_container, new OrdersScreen(), "OrderScreen");
		ft.addToBackStack("OrderScreen");
		ft.commit();
	}

}
