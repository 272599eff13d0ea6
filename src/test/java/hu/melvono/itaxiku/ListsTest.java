/*
 * Checks the order history and active-orders lists against orders posted directly to the backend.
 * seedOrder posts an order the way the app would. Other backend calls mark orders as taken or
 * cancelled, and the app's screens must then show the matching status. Rows are opened with clicks
 * and removed with synthetic swipes that go through the list's touch listener. Deletions are
 * checked both in the adapter and in the backend's own order list.
 */
package hu.melvono.itaxiku;

import static hu.melvono.itaxiku.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import host.AppRunner;

import hu.melvono.itaxiku.fragments.OrdersScreen;
import hu.melvono.itaxiku.fragments.PreOrdersScreen;
import hu.melvono.itaxiku.models.Order;
import hu.melvono.itaxiku.util.Util;

import java.time.LocalDate;
import java.util.concurrent.CountDownLatch;

@RunWith(AppRunner.class)
public class ListsTest {

	/** An order of the app's user, sent to the backend stand-in as the app would send it. */
	static String seedOrder(MainActivity main, String address, boolean preorder, LocalDate day) throws Exception {
		// The user id is stored in the private preferences at registration. It is an empty string
		// if it is missing.
		String user = main.getSharedPreferences("iTaxiku", 0).getString("userId", "");
		// The backend's answer is used as the new order's id. The address is Base64-encoded and
		// then URL-encoded as ISO-8859-1.
		return post("order_dev.php?order", "user_id=" + user + "&lat=47.5&lng=19.05&preorder=" + (preorder ? 1 : 0) + "&odate=" + day
				+ "&otime=10:30:00&passanger=1&aircond=0&wagon=0&ring=0&pay_mode=0&address=" + java.net.URLEncoder.encode(Util.stringToBase64(address), "ISO-8859-1"));
	}

	static ListView list(MainActivity main) {
		return (ListView) main.findViewById(R.id.list_orders);
	}

	static String status(MainActivity main, int row) {
		return ((TextView) list(main).getChildAt(row).findViewById(R.id.status)).getText().toString();
	}

	static void swipe(ListView list, int row) {
		View child = list.getChildAt(row);
		// For example, on a 1000 px list the drag starts at x 10. The first move to 400 starts the
		// swipe, and release at 800 is 790 px away, past the 500 px dismiss threshold.
		float y = child.getTop() + child.getHeight() / 2f, x = 10, to = list.getWidth() * 0.8f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, to / 2, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, to, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, to, y, 0));
		idle();
	}

	@Test
	public void orderHistoryShowsStatusDetailsAndSwipeDeletes() throws Exception {
		MainActivity main = OrderingTestUser.at();
		menu(main, "Rendelés történet");
		waitFor(() -> main.findViewById(R.id.no_preorders).getVisibility() == View.VISIBLE);
		assertEquals(string(main, R.string.no_order_history), ((TextView) main.findViewById(R.id.no_preorders)).getText().toString());

		String taken = seedOrder(main, "Andrássy út 1, Budapest", false, LocalDate.now());
		// One order is marked taken and the other cancelled, so the two rows show different
		// statuses.
		post("chkorder.php?chkorder", "order_id=" + taken);
		String cancelled = seedOrder(main, "Váci utca 10, Budapest", false, LocalDate.now());
		post("ordercancelafterorder.php", "order_id=" + cancelled);
		menu(main, "Rendelés történet");
		waitFor(() -> list(main).getChildCount() == 2);
		assertEquals(string(main, R.string.order_done), status(main, 0));
		assertEquals(string(main, R.string.order_canceled), status(main, 1));

		// Tapping a row opens its details, and the message must include that order's id.
		list(main).getChildAt(0).performClick();
		AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(main, R.string.older_alert_normar_title), shadowOf(details).getTitle());
		assertTrue(shadowOf(details).getMessage().toString().contains(taken));
		details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// The swipe removes the row at once. The negative button of the dialog that follows puts
		// it back.
		swipe(list(main), 1);
		assertEquals(1, list(main).getAdapter().getCount());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(2, list(main).getAdapter().getCount());

		// This time the positive button confirms the deletion. The backend's list must still hold
		// the taken order but no longer the cancelled one.
		swipe(list(main), 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast(string(main, R.string.toast_you_successfully_deleted_the_element));
		String left = post("getnormalorder.php?uid=" + main.getSharedPreferences("iTaxiku", 0).getString("userId", ""), "");
		assertTrue(left.contains(taken));
		assertFalse(left, left.contains("\"id\":\"" + cancelled + "\""));

		// Two deletes confirmed before the first one's answer each take their own row.
		seedOrder(main, "Váci utca 10, Budapest", false, LocalDate.now().minusDays(1));
		seedOrder(main, "Deák Ferenc tér 3, Budapest", false, LocalDate.now().minusDays(2));
		menu(main, "Rendelés történet");
		waitFor(() -> list(main).getChildCount() == 3);
		CountDownLatch answers = new CountDownLatch(1);
		// Tasks started with AsyncTask.execute run one at a time on the serial executor. Blocking
		// it here keeps both deletions waiting until countDown.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				answers.await();
			} catch (InterruptedException e) {
			}
		});
		for (int row = 1; row < 3; row++) {
			// The details dialog's negative button leads to a confirmation, and that dialog's
			// positive button requests the deletion.
			list(main).getChildAt(row).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			idle();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
		}
		answers.countDown();
		// Once both queued answers arrive, only the taken order is left.
		waitFor(() -> list(main).getAdapter().getCount() == 1);
		assertEquals(taken, ((Order) list(main).getAdapter().getItem(0)).getOrder_id());
	}

	@Test
	public void activeOrdersShowDetailsCancelAndDelete() throws Exception {
		MainActivity main = OrderingTestUser.at();
		// The preorder for tomorrow is expected to show as in progress, and yesterday's as done.
		String coming = seedOrder(main, "Andrássy út 60, Budapest", true, LocalDate.now().plusDays(1));
		String past = seedOrder(main, "Váci utca 10, Budapest", true, LocalDate.now().minusDays(1));
		menu(main, "Aktív rendelések");
		assertTrue(screen(main) instanceof PreOrdersScreen);
		waitFor(() -> list(main).getChildCount() == 2);
		assertEquals(string(main, R.string.preorder_in_progress), status(main, 0));
		assertEquals(string(main, R.string.preorder_done), status(main, 1));

		// The past preorder is deleted through details, then confirmation, leaving one row.
		list(main).getChildAt(1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast(string(main, R.string.toast_you_successfully_deleted_the_element));
		assertEquals(1, list(main).getAdapter().getCount());

		list(main).getChildAt(0).performClick();
		AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(details).getMessage().toString().contains(coming));
		// On the coming preorder, the negative button cancels it and moves to order history. The
		// backend then lists it as cancelled, and the deleted past order is absent.
		details.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitForScreen(main, OrdersScreen.class);
		String orders = post("getnormalorder.php?uid=" + main.getSharedPreferences("iTaxiku", 0).getString("userId", ""), "");
		assertTrue(orders.contains("\"id\":\"" + coming + "\""));
		assertTrue(orders.contains("\"lemondott\":\"1\""));
		assertFalse(orders.contains("\"id\":\"" + past + "\""));
	}
}
