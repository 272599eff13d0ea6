/*
 * Drives the ordering flow of MainActivity end to end under Robolectric: address search, geocoding
 * and map taps, instant orders, stored addresses, ride options, rating, pre-orders with their
 * reminders, and the waiting screen. The static helpers wrap view lookups and the
 * search-then-confirm sequence, and the other test classes reuse several of them. Tests share
 * state through the "iTaxiku" preferences, static fields such as Global.address and OrderDetails,
 * the local preorders database and the server's taxi pool. For that reason, tests that take taxis
 * hand them back with freeTaxis.
 */
package hu.melvono.itaxiku;

import static hu.melvono.itaxiku.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;

import hu.melvono.itaxiku.custom.DateTimePickerDialog;
import hu.melvono.itaxiku.fragments.*;
import hu.melvono.itaxiku.models.OrderDetails;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(AppRunner.class)
public class OrderingTest {

	/** Andrássy út 1, Budapest, in the backend stand-in's address table. */
	static final double LAT = 47.4990, LNG = 19.0560;

	/**
	 * Reads the current text of a TextView found by id. A missing id makes findViewById return
	 * null and getText throw, and a view that is not a TextView throws ClassCastException.
	 */
	static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	static void search(MainActivity main, String address) {
		EditText search = (EditText) main.findViewById(R.id.search);
		search.setText(address);
		// The search is triggered through the editor action, as pressing Done on the keyboard
		// would be. idle then drains the main looper so the work the handler posts runs before the
		// caller continues.
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
	}

	static GoogleMap map(MainActivity main) {
		// The map is a SupportMapFragment nested in the current screen's child fragment manager
		// under mapFragmentHole, so this works only while the screen in the container has that
		// hole.
		return ((SupportMapFragment) screen(main).getChildFragmentManager().findFragmentById(R.id.mapFragmentHole)).getMap();
	}

	static void waitForMarkerAt(final MainActivity main, final double lat, final double lng) throws Exception {
		waitFor(() -> {
			// Only the first marker is checked, so the screen is expected to show one position
			// marker. The 1e-4 degree tolerance is roughly 11 m of latitude.
			LatLng p = map(main).getMarkers().get(0).getPosition();
			return Math.abs(p.latitude - lat) < 1e-4 && Math.abs(p.longitude - lng) < 1e-4;
		});
	}

	static void action(MainActivity main, int index) {
		((ViewGroup) main.findViewById(R.id.actionbar_actions)).getChildAt(index).performClick();
		idle();
	}

	/** Searches, geocodes a single match, then confirms the order dialog. */
	static void orderTo(MainActivity main, String address) throws Exception {
		settle();
		search(main, address);
		// Waiting for Global.address to equal the typed text means the geocode stored exactly that
		// address. A search with several matches opens a choice dialog instead and would not
		// satisfy this wait.
		waitFor(() -> address.equals(hu.melvono.itaxiku.util.Global.address));
		idle();
		click(main, R.id.start_order);
		// Takes the latest alert dialog, which start_order has just opened, and presses its
		// positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static String orderId(MainActivity main) {
		// Mode 0 is Context.MODE_PRIVATE. An empty string means no order is stored, which several
		// tests assert after a cancel or a refused order.
		return main.getSharedPreferences("iTaxiku", 0).getString("order_id", "");
	}

	/** The user's orders as the backend stand-in lists them. */
	static String serverOrders(MainActivity main) throws Exception {
		// Posts an empty body to the order list endpoint, keyed by the userId preference. The
		// tests then search the returned text for JSON fragments.
		return post("getnormalorder.php?uid=" + main.getSharedPreferences("iTaxiku", 0).getString("userId", ""), "");
	}

	@Test
	public void addressSearchMapTapAndMarkerDragFillTheBox() throws Exception {
		MainActivity main = orderingUserAt(LAT, LNG);
		// The starting position is reverse-geocoded into the search box first, and this wait keeps
		// the typed searches below from racing with that answer.
		waitFor(() -> text(main, R.id.search).equals("Andrássy út 1, Budapest"));

		search(main, "Andrássy");
		// A partial street name has two matches, so a choice dialog lists both; clicking row 1
		// takes the second one and moves the marker there.
		AlertDialog choice = waitForDialog(string(main, R.string.alert_title_which_address));
		assertEquals(2, choice.getListView().getCount());
		shadowOf(choice).clickOnItem(1);
		waitForMarkerAt(main, 47.5065, 19.0655);
		assertEquals("Andrássy út 60, Budapest", text(main, R.id.search));

		search(main, "Váci utca 10");
		waitForMarkerAt(main, 47.4946, 19.0525);
		// Letters outside Latin-1 reach the server, and a quote does not break the query.
		search(main, "Üllői út");
		waitForMarkerAt(main, 47.4780, 19.0920);
		search(main, "Váci utca 10 \"B\"");
		// The embedded double quote is expected to end in the address-query error toast.
		waitForToast(string(main, R.string.toast_error_during_query_of_address));
		// Lookups that get no answer give up; the geocode says so.
		withServer("API_GET_LOCATION_BYADD", stallingUrl(), () -> {
			search(main, "Váci utca 10");
			awaitStalledRequest();
		});
		waitForToast("Hiba a koordináták lekérésénél");
		withServer("API_GET_ADDRESS_BY_LOC", stallingUrl(), () -> {
			map(main).click(new LatLng(47.4978, 19.0547));
			awaitStalledRequest();
		});
		// The reverse lookup of a map tap is stalled the same way. settle lets it end before the
		// real tap below, so that tap's answer is the one left to fill the box.
		settle();

		map(main).click(new LatLng(47.4978, 19.0547));
		// A map tap moves the marker and reverse-geocodes the tapped point into the search box.
		waitFor(() -> text(main, R.id.search).equals("Deák Ferenc tér 3, Budapest"));
		// The ride options screen and back keep the tapped position.
		click(main, R.id.others);
		click(main, R.id.back);
		waitForMarkerAt(main, 47.4978, 19.0547);
		assertEquals("Deák Ferenc tér 3, Budapest", text(main, R.id.search));
		// Dragging the marker reverse-geocodes its drop point in the same way.
		map(main).drag(map(main).getMarkers().get(0), new LatLng(47.5069, 19.0457));
		waitFor(() -> text(main, R.id.search).equals("Kossuth Lajos tér 1, Budapest"));

		// This keyword is not geocoded; it opens the drivers screen.
		search(main, "itaxik");
		assertScreen(main, FragmentDrivers.class);
	}

	@Test
	public void orderNowChecksTheHouseNumberAndTheDistance() throws Exception {
		MainActivity main = orderingUserAt(LAT, LNG);
		search(main, "Váci utca");
		click(main, R.id.start_order);
		// A street without a house number is refused at start_order, and the latest alert carries
		// the no_address_number message.
		assertEquals(string(main, R.string.no_address_number), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		orderTo(main, "Andrássy út 60");
		// With a position fix, an address beyond the allowed distance brings the 2 km alert. The
		// order screen stays, and no order id is stored.
		assertEquals(string(main, R.string.alert_2km_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertScreen(main, StartOrderScreen.class);
		assertEquals("", orderId(main));
	}

	@Test
	public void orderNowWithoutAPositionFixGoesWithoutTheDistanceCheck() throws Exception {
		// registeredUser has no position fix, so the same address that the test above refuses is
		// ordered here. The taxi it takes is released at the end so the shared pool stays full.
		MainActivity main = registeredUser();
		orderTo(main, "Andrássy út 60");
		waitFor(() -> !orderId(main).isEmpty());
		freeTaxis(List.of(orderId(main)));
	}

	@Test
	public void storedAddressesArePickedAndDeleted() throws Exception {
		MainActivity main = orderingUserAt(LAT, LNG);
		action(main, 0);
		// With nothing stored yet, the stored-address action only shows a toast.
		assertEquals(string(main, R.string.you_do_not_have_any_saved_addresses), ShadowToast.getTextOfLatestToast());
		orderTo(main, "Andrássy út 60");
		orderTo(main, "Váci utca 10");
		// Three orders to two distinct addresses; the list below has two rows, so a repeated
		// address is stored once.
		orderTo(main, "Andrássy út 60");

		action(main, 0);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, list.getListView().getCount());
		shadowOf(list).clickOnItem(1);
		// Row 1 loads the stored address into the box and moves the marker to its coordinates.
		waitForMarkerAt(main, 47.4946, 19.0525);
		assertEquals("Váci utca 10", text(main, R.id.search));

		action(main, 0);
		// The list dialog's positive button opens the edit dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Dialog edit = ShadowDialog.getLatestDialog();
		ListView rows = (ListView) edit.findViewById(R.id.list);
		// populateItems makes the ListView create its row views, so getChildAt(0) below is not
		// null.
		shadowOf(rows).populateItems();
		((CheckBox) rows.getChildAt(0).findViewById(R.id.checkbox)).setChecked(true);
		edit.findViewById(R.id.delete_selected).performClick();
		// Checking the first row and deleting the selection leaves one of the two rows.
		assertEquals(1, rows.getAdapter().getCount());
		edit.findViewById(R.id.delete_all).performClick();
		// Delete all closes the edit dialog, and the action then falls back to the empty-list
		// toast.
		assertFalse(edit.isShowing());
		action(main, 0);
		assertEquals(string(main, R.string.you_do_not_have_any_saved_addresses), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rideOptionsAreSentWithTheOrderThatIsCancelledOnTheWay() throws Exception {
		MainActivity main = orderingUserAt(LAT, LNG);
		click(main, R.id.others);
		type(main, R.id.number_passanger, "");
		click(main, R.id.back);
		assertScreen(main, StartOrderScreen.class);
		click(main, R.id.others);
		assertScreen(main, OtherSettingsScreen.class);
		// An emptied passenger count is not kept: after leaving and reopening the options screen,
		// the field shows 1.
		assertEquals("1", text(main, R.id.number_passanger));
		type(main, R.id.number_passanger, "3");
		// Each click switches one option. The order JSON below expects all four, together with the
		// passenger count 3, as sent values.
		click(main, R.id.sliding_aircondition);
		click(main, R.id.sliding_kombi);
		click(main, R.id.sliding_ring);
		click(main, R.id.button_payment_method);
		click(main, R.id.back);
		assertScreen(main, StartOrderScreen.class);

		orderTo(main, "Andrássy út 1");
		waitForScreen(main, SuccessfulOrderScreen.class);
		String order = serverOrders(main);
		// The expected fragment fixes both the values and the key order of the server's JSON, so a
		// reordered answer fails even with the right values.
		assertTrue(order, order.contains("\"passenger\":\"3\",\"aircond\":\"1\",\"wagon\":\"1\",\"ring\":\"1\",\"pay_mode\":\"1\""));

		// A cancel that gets no answer closes its progress dialog and keeps the screen.
		withServer("API_CANCEL_ORDER", stallingUrl(), () -> {
			click(main, R.id.button_cancel);
			awaitStalledRequest();
			settle();
		});
		// The latest dialog here is the cancel's progress dialog, so it must have been dismissed
		// after the request gave up.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertScreen(main, SuccessfulOrderScreen.class);
		// The answered cancel returns to the order screen, turns the sliding menu back on, marks
		// the order lemondott on the server and clears the stored order id.
		click(main, R.id.button_cancel);
		waitForScreen(main, StartOrderScreen.class);
		assertTrue(MainActivity.sm.isSlidingEnabled());
		assertTrue(serverOrders(main).contains("\"lemondott\":\"1\""));
		assertEquals("", orderId(main));
	}

	@Test
	public void orderNowWaitFollowTheTaxiAndRate() throws Exception {
		MainActivity main = orderingUserAt(LAT, LNG);
		waitFor(() -> text(main, R.id.search).equals("Andrássy út 1, Budapest"));
		orderTo(main, "Andrássy út 1");
		waitFor(() -> !orderId(main).isEmpty());
		// The success toast ends with the new order id, which is why the id is read first to build
		// the expected text.
		assertTrue(ShadowToast.showedToast(string(main, R.string.toast_successful_taxi_order) + " " + orderId(main)));
		waitForScreen(main, SuccessfulOrderScreen.class);
		// The plate text ends in a space, three capital letters, a dash and three digits, as in
		// ABC-123.
		assertTrue(text(main, R.id.no_plate).matches(".* [A-Z]{3}-\\d{3}"));
		// The order_id view holds the driver-name label followed by more text, so it must be
		// longer than the label alone.
		assertTrue(text(main, R.id.order_id).length() > string(main, R.string.order_alert_driver_name).length());

		waitFor(() -> text(main, R.id.distance).endsWith(" m"));
		// Distance is shown as whole metres with an m suffix. The first reading is kept, and the
		// test waits for a smaller one, which shows the taxi position being followed.
		final int first = Integer.parseInt(text(main, R.id.distance).replace(" m", ""));
		waitFor(() -> Integer.parseInt(text(main, R.id.distance).replace(" m", "")) < first);

		click(main, R.id.button_call);
		// Calling asks for confirmation first. The positive button starts an ACTION_DIAL intent
		// whose data is tel: plus the driver_phone preference.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + main.getSharedPreferences("iTaxiku", 0).getString("driver_phone", ""), dial.getDataString());

		click(main, R.id.button_arrived);
		assertScreen(main, RateOrderScreen.class);
		click(main, R.id.send);
		// Arrival opens the rating screen, and sending with no stars set only shows the
		// please-rate toast.
		assertEquals(string(main, R.string.toast_pleas_rate_your_taxi_trip), ShadowToast.getTextOfLatestToast());
		((RatingBar) main.findViewById(R.id.ratingbar)).setRating(4);
		type(main, R.id.rate_input, "Udvarias sofőr");
		// The id is read before sending, because afterwards the screen returns to the order screen
		// and the log line below is matched by this id.
		String id = orderId(main);
		click(main, R.id.send);
		waitForScreen(main, StartOrderScreen.class);
		assertTrue(MainActivity.sm.isSlidingEnabled());
		// logged returns what follows the given text in the log. With the first word of the
		// comment inside the prefix, the remainder expected is the second word.
		assertEquals("sofőr", logged("Rating of order " + id + ": 4 stars, comment: Udvarias"));
	}

	@Test
	public void ratingWithoutACommentAsksFirstAndSkipSendsNothing() throws Exception {
		MainActivity main = orderingUserAt(LAT, LNG);
		String[] trips = new String[2];
		// Two trips in a row. The first is rated five stars with no comment, which brings a
		// confirmation whose positive button sends the rating anyway; the second is skipped with
		// notsend, and both must return to the order screen.
		for (int trip = 0; trip < 2; trip++) {
			orderTo(main, "Andrássy út 1");
			waitForScreen(main, SuccessfulOrderScreen.class);
			trips[trip] = orderId(main);
			click(main, R.id.button_arrived);
			if (trip == 0) {
				((RatingBar) main.findViewById(R.id.ratingbar)).setRating(5);
				click(main, R.id.send);
				ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			} else {
				click(main, R.id.notsend);
			}
			waitForScreen(main, StartOrderScreen.class);
		}
		assertTrue(MainActivity.sm.isSlidingEnabled());
		// A rated trip is closed on the server; a skipped one still has its taxi.
		assertTrue(post("chkorder.php?chkorder", "order_id=" + trips[0]).contains("\"success\":\"0\""));
		assertTrue(post("chkorder.php?chkorder", "order_id=" + trips[1]).contains("\"success\":\"1\""));
	}

	/** Orders for another user until the backend stand-in has no free taxi; returns their ids. */
	static List<String> takeAllTaxis() throws Exception {
		// System.nanoTime() makes the e-mail unique per call, so repeated calls register fresh
		// users. %40 is the URL-encoded @ sign, and the registration's answer is used as the user
		// id.
		String user = post("userreg.php?reg", "name=Other&email=other" + System.nanoTime() + "%40mail.example&pass=x&phone=1");
		List<String> ids = new ArrayList<String>();
		// Orders are placed one at a time until the check of the latest one reports success 0,
		// meaning no taxi took it. That unserved order is returned too, so freeTaxis cancels every
		// id; with an empty pool from the start, the list holds one id.
		do
			ids.add(post("order_dev.php?order", "user_id=" + user + "&lat=47.5&lng=19.05&preorder=0"));
		while (!post("chkorder.php?chkorder", "order_id=" + ids.get(ids.size() - 1)).contains("\"success\":\"0\""));
		return ids;
	}

	static void freeTaxis(List<String> ids) throws Exception {
		// Cancels each order through the after-order cancel endpoint and ignores the answers; an
		// empty list sends nothing.
		for (String id : ids)
			post("ordercancelafterorder.php", "order_id=" + id);
	}

	@Test
	public void preOrderSetsTheReminderThatTheWaitingScreensCancelClears() throws Exception {
		MainActivity main = orderingUserAt(LAT, LNG);
		click(main, R.id.order_later);
		DateTimePickerDialog picker = (DateTimePickerDialog) ShadowDialog.getLatestDialog();
		picker.onBackPressed();
		idle();
		// Leaving the date-time picker with back keeps instant-order mode, so
		// OrderDetails.preorder stays false.
		assertFalse(OrderDetails.preorder);

		click(main, R.id.order_later);
		picker = (DateTimePickerDialog) ShadowDialog.getLatestDialog();
		// Tomorrow at 10:30, with seconds and milliseconds zeroed so the alarm time below can be
		// compared exactly in milliseconds.
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DAY_OF_MONTH, 1);
		when.set(Calendar.HOUR_OF_DAY, 10);
		when.set(Calendar.MINUTE, 30);
		when.set(Calendar.SECOND, 0);
		when.set(Calendar.MILLISECOND, 0);
		picker.setDateTime(when);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Saving the picker sets the static preorder flag and hour in OrderDetails, which the
		// order below reads.
		assertTrue(OrderDetails.preorder);
		assertEquals(10, OrderDetails.hour);

		// All taxis are taken first, so the pre-order is not served at once and the waiting screen
		// appears. The finally block gives them back even when an assertion fails.
		List<String> busy = takeAllTaxis();
		try {
			search(main, "Andrássy út 60");
			waitFor(() -> "Andrássy út 60".equals(hu.melvono.itaxiku.util.Global.address));
			click(main, R.id.start_order);
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			// The confirmation text must include the chosen time as OrderDetails formats it.
			assertTrue(shadowOf(confirm).getMessage().toString().contains(OrderDetails.getFullOrderTimeString()));
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitForScreen(main, UnderProgressScreen.class);
			String id = orderId(main);

			SQLiteDatabase db = main.openOrCreateDatabase("preorders_db.db", 0, null);
			// The pre-order is also stored locally under its order id, with the address and the
			// time of day as text.
			Cursor row = db.rawQuery("select address, order_time from table_preorders where order_id = ?", new String[] { id });
			assertTrue(row.moveToFirst());
			assertEquals("Andrássy út 60", row.getString(0));
			assertEquals("10:30:00", row.getString(1));
			row.close();

			ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
			// The reminder fires 15 minutes, or 900000 ms, before pickup, so for 10:30 it is set
			// for 10:15 the same day.
			assertEquals(when.getTimeInMillis() - 15 * 60 * 1000, alarm.getTriggerAtMs());
			// The pending intent's request code is the numeric order id, one per order;
			// Integer.parseInt throws if the stored id is not numeric.
			assertEquals(Integer.parseInt(id), shadowOf(alarm.operation).getRequestCode());

			// Firing the receiver by hand starts the scheduling service, which runStartedServices
			// then executes; its notification carries the 15-minute text.
			new SampleAlarmReceiver().onReceive(main, new Intent(main, SampleAlarmReceiver.class));
			host.Start.runStartedServices();
			NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
			assertEquals(string(main, R.string.taxi_is_coming_in_15_min),
					shadowOf(nm).getNotification(SampleSchedulingService.NOTIFICATION_ID).extras.getString("android.text"));

			// A cancel that gets no answer keeps the waiting screen.
			withServer("API_CANCEL_ORDER_UNDER", stallingUrl(), () -> {
				click(main, R.id.cancelorder);
				awaitStalledRequest();
				settle();
			});
			assertScreen(main, UnderProgressScreen.class);
			// The answered cancel goes back to the order screen and removes the reminder, so no
			// scheduled alarm is left.
			click(main, R.id.cancelorder);
			waitForScreen(main, StartOrderScreen.class);
			assertTrue(MainActivity.sm.isSlidingEnabled());
			assertNull(alarms.getNextScheduledAlarm());
		} finally {
			freeTaxis(busy);
		}
		// The countdown of the left waiting screen does not close the next order.
		click(main, R.id.order_now);
		orderTo(main, "Andrássy út 1");
		waitForScreen(main, SuccessfulOrderScreen.class);
		// Advancing the main looper 301 seconds runs any due task the abandoned waiting screen
		// left behind. The new order must still be active, with success 1, afterwards.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
		settle();
		assertTrue(post("chkorder.php?chkorder", "order_id=" + orderId(main)).contains("\"success\":\"1\""));
		freeTaxis(List.of(orderId(main)));
	}

	@Test
	public void waitingEndsWithThePreOrderTakenOrTheCountdownClosingTheOrder() throws Exception {
		MainActivity main = orderingUserAt(LAT, LNG);
		List<String> busy = takeAllTaxis();
		try {
			orderTo(main, "Andrássy út 1");
			waitForScreen(main, UnderProgressScreen.class);
			String id = orderId(main);
			// After 181 seconds of simulated time with no free taxi, the waiting screen shows the
			// unsuccessful text and the back-to-home button.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
			assertEquals(string(main, R.string.unsuccessful_order_info), text(main, R.id.order_progress_text));
			assertEquals(View.VISIBLE, main.findViewById(R.id.backtohome).getVisibility());
			// The countdown also closes the order on the server and clears the local order id;
			// waitFor repeats until both hold.
			waitFor(() -> post("chkorder.php?chkorder", "order_id=" + id).contains("\"success\":\"0\"") && orderId(main).isEmpty());
		} finally {
			freeTaxis(busy);
		}
		click(main, R.id.backtohome);
		// Back to home returns to the order screen with the sliding menu on.
		assertScreen(main, StartOrderScreen.class);
		assertTrue(MainActivity.sm.isSlidingEnabled());

		click(main, R.id.order_later);
		// A pre-order two days ahead is placed while no taxi is free, so it waits. Freeing the
		// taxis then lets a later check find one.
		TransferTest.pickTwoDaysAhead();
		busy = takeAllTaxis();
		orderTo(main, "Andrássy út 60");
		waitForScreen(main, UnderProgressScreen.class);
		freeTaxis(busy);
		// Checks that are still running when the taxi is found move the screen on once.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		waitForScreen(main, PreOrdersScreen.class);
		settle();
		assertScreen(main, PreOrdersScreen.class);
		FragmentManager fm = main.getSupportFragmentManager();
		// Every back-stack entry except the top one is scanned. PreOrdersScreen may therefore
		// appear only as the last entry, and a second push by a late check would fail here.
		for (int i = 0; i < fm.getBackStackEntryCount() - 1; i++)
			assertFalse("PreOrdersScreen".equals(fm.getBackStackEntryAt(i).getName()));
		SQLiteDatabase db = main.openOrCreateDatabase("preorders_db.db", 0, null);
		Cursor row = db.rawQuery("select accepted from table_preorders where order_id = ?", new String[] { orderId(main) });
		assertTrue(row.moveToFirst());
		// The local row of the found order is marked accepted, with the text 1.
		assertEquals("1", row.getString(0));
		row.close();
	}
}
