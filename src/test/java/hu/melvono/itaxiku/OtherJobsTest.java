/*
 * Covers the app's jobs besides ordering: the drivers map, the manual and terms screens, push
 * messages, the location service, the date and time pickers, the double-tap map view and the
 * location error messages. Most tests start from OrderingTestUser.at() or launch(). They read
 * results through views, Robolectric shadows, the log helper or the server that post reaches.
 * Static state such as Global.mypos, OrderDetails and ItaxikService.mTimerTask is read and driven
 * directly, so these checks need the order screen and service set up first.
 */
package hu.melvono.itaxiku;

import static hu.melvono.itaxiku.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.slidingmenu.lib.OnDoubleTap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import host.AppRunner;

import hu.melvono.itaxiku.fragments.DatePickerFragment;
import hu.melvono.itaxiku.fragments.FragmentDrivers;
import hu.melvono.itaxiku.fragments.FragmentPolicy;
import hu.melvono.itaxiku.fragments.FragmentUserManual;
import hu.melvono.itaxiku.models.OrderDetails;
import hu.melvono.itaxiku.util.Global;
import hu.melvono.itaxiku.util.HelloWebViewClient;
import hu.melvono.itaxiku.util.LocationServiceErrorMessages;
import hu.melvono.itaxiku.util.Util;
import hu.melvono.itaxiu.interfaces.TimeOrDateDialogCancelled;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(AppRunner.class)
public class OtherJobsTest {

	@Test
	public void driversMapShowsTheTaxisOfTheFeed() throws Exception {
		MainActivity main = OrderingTestUser.at();
		// The keyword search from OrderingTest opens the drivers screen instead of geocoding.
		OrderingTest.search(main, "itaxik");
		assertTrue(screen(main) instanceof FragmentDrivers);
		// This screen's map sits under R.id.map in its own child fragment manager, not under the
		// order screen's hole.
		GoogleMap map = ((SupportMapFragment) screen(main).getChildFragmentManager().findFragmentById(R.id.map)).getMap();
		String feed = post("../mobil_app/gethiddendriverspositions.php?nearby", "");
		// Counts taxis as occurrences of the quoted lat key: a feed with three of them splits into
		// four pieces, which gives 3.
		int taxis = feed.split("\"lat\"").length - 1;
		waitFor(() -> map.getMarkers().size() == taxis);
		// The first marker's latitude, printed by Double.toString, must appear verbatim as a
		// quoted lat value, so the feed's number format must match Java's.
		assertTrue(feed.contains("\"lat\":\"" + map.getMarkers().get(0).getPosition().latitude + "\""));
		assertEquals(R.drawable.ic_taxi_marker, map.getMarkers().get(0).getIcon().resourceId);
	}

	@Test
	public void manualLoadsItsPageAndTermsShowTheirText() throws Exception {
		MainActivity main = OrderingTestUser.at();
		// Menu items are picked by their displayed Hungarian label.
		menu(main, "Használati útmutató");
		assertTrue(screen(main) instanceof FragmentUserManual);
		WebView web = (WebView) main.findViewById(R.id.webview);
		assertEquals("http://taxi-service.example/manual/hu-new.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getWebViewClient() instanceof HelloWebViewClient);
		// The custom client takes over link clicks: shouldOverrideUrlLoading returns true and
		// loads the target into the same WebView.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://taxi-service.example/manual/en-new.html"));
		assertEquals("http://taxi-service.example/manual/en-new.html", shadowOf(web).getLastLoadedUrl());

		// Toggles the sliding menu so the next pick is made from it again.
		MainActivity.sm.toggle();
		menu(main, "Felhasználási feltételek");
		assertTrue(screen(main) instanceof FragmentPolicy);
		// The terms screen shows the policy string resource as its text.
		assertEquals(string(main, R.string.policy), ((TextView) main.findViewById(R.id.policy)).getText().toString());
	}

	static void push(Context c, String title, String text) throws Exception {
		// Builds the broadcast a GCM message would bring, with the title as is and the text
		// Base64-encoded under subtitle. runStartedServices runs the service the receiver started,
		// and idle lets the main thread show the result.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		message.setPackage(c.getPackageName());
		message.putExtra("title", title);
		message.putExtra("subtitle", Util.stringToBase64(text));
		c.sendBroadcast(message);
		host.Start.runStartedServices();
		idle();
	}

	@Test
	public void pushMessageIsShownWhenVisibleAndNotifiedWhenHidden() throws Exception {
		MainActivity main = launch();
		// The push registration id is already in the default preferences after launch. Registering
		// the user sends it, and the log line ending in that id proves it.
		String regId = PreferenceManager.getDefaultSharedPreferences(main).getString("pushregid", "");
		assertTrue(regId.length() > 0);
		register(main);
		assertEquals(regId, logged("with push id"));

		push(main, "Üzenet", "Őszi akció: 10% kedvezmény");
		// While the activity is visible, the message appears as an alert dialog with the decoded
		// text, including letters outside Latin-1.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shown.isShowing());
		assertEquals("Üzenet", shadowOf(shown).getTitle());
		assertEquals("Őszi akció: 10% kedvezmény", shadowOf(shown).getMessage());

		// A second MainActivity is built, then paused and stopped, so the app is in the
		// background; the next push becomes notification 9888 instead of a dialog.
		ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class).setup();
		other.pause().stop();
		push(main, "Hamarosan", "A taxi úton van");
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(9888);
		assertEquals("Hamarosan", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("A taxi úton van", notification.extras.getString(Notification.EXTRA_TEXT));
		String opens = shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
		// Tapping the notification may open either the splash screen or MainActivity, and both are
		// accepted.
		assertTrue(opens, opens.equals(SplashScreen.class.getName()) || opens.equals(MainActivity.class.getName()));
	}

	@Test
	public void locationServiceFollowsThePositionAndUploadsItWhileTravelling() throws Exception {
		MainActivity main = OrderingTestUser.at();
		// OrderingTestUser.at() leaves the fix at OrderingTest.LAT in Global.mypos.
		assertEquals(OrderingTest.LAT, Global.mypos.getLatitude(), 1e-9);
		// A new fix updates Global.userLat as a string and the order address location as a double.
		setPosition(47.5065, 19.0655);
		idle();
		assertEquals("47.5065", Global.userLat);
		assertEquals(19.0655, OrderDetails.address.location.getLongitude(), 1e-9);

		String user = main.getSharedPreferences("iTaxiku", 0).getString("userId", "");
		// A timer run without the travel flag posts nothing. The short sleep gives any stray
		// background post time to arrive before the check for its absence.
		ItaxikService.mTimerTask.run();
		idle();
		Thread.sleep(300);
		assertEquals(null, logged("Position of user " + user + ":"));
		// commit writes synchronously, so the next timer run already sees userOnTravel.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("userOnTravel", true).commit();
		// A post to a server that never answers gives up and lets the next one through.
		withServer("API_DRIVER_POS", stallingUrl(), () -> {
			ItaxikService.mTimerTask.run();
			idle();
			awaitStalledRequest();
		});
		ItaxikService.mTimerTask.run();
		idle();
		// The run after the stalled one must get through, uploading latitude and longitude as a
		// comma-separated pair.
		waitFor(() -> "47.5065,19.0655".equals(logged("Position of user " + user + ":")));

		ItaxikService service = ItaxikService.getInstance(main);
		// onDestroy must remove every location listener and cancel the service Timer.
		// java.util.Timer throws IllegalStateException when a task is scheduled on a cancelled
		// timer, which proves the cancel.
		service.onDestroy();
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		assertThrows(IllegalStateException.class, () -> service.timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
	}

	@Test
	public void datePickerLeadsToTimePickerAndCancelsAreReported() throws Exception {
		MainActivity main = launch();
		final AtomicInteger cancels = new AtomicInteger();
		TimeOrDateDialogCancelled listener = () -> cancels.incrementAndGet();

		DatePickerFragment date = new DatePickerFragment();
		date.setListener(listener);
		date.show(main.getSupportFragmentManager(), "datePicker");
		idle();
		DatePickerDialog dateDialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so month 0 is formatted as 01 in the stored date
		// string.
		dateDialog.updateDate(2027, 0, 15);
		dateDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("2027-01-15", OrderDetails.getOrderDateString());
		// Confirming the date dialog opens the time dialog, which becomes the latest dialog.
		TimePickerDialog timeDialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		timeDialog.updateTime(9, 45);
		timeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The time is stored with a two-digit hour and zero seconds, so 9:45 becomes 09:45:00.
		assertEquals("09:45:00", OrderDetails.getOrderTimeString());

		DatePickerFragment again = new DatePickerFragment();
		again.setListener(listener);
		again.show(main.getSupportFragmentManager(), "datePicker");
		idle();
		// Cancelling a fresh date dialog calls the listener once; the confirmed pair above never
		// called it, so the count is exactly 1.
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertEquals(1, cancels.get());
	}

	@Test
	public void doubleTapZoomsInOnce() {
		OnDoubleTap map = new OnDoubleTap(Robolectric.buildActivity(SplashScreen.class).get(), null);
		long t = SystemClock.uptimeMillis();
		// Three ACTION_DOWN events carry the same timestamp and point, and the test expects the
		// controller to end at zoom level 2 after them.
		for (int i = 0; i < 3; i++)
			map.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		assertEquals(2, map.getController().getZoomLevel());
	}

	@Test
	public void locationServiceErrorsHaveTheirMessages() {
		Context c = launch();
		// Each pair maps a ConnectionResult code to the string resource its message must equal.
		// 999 is not a known code and must fall back to the unknown-error text.
		int[][] codes = { { ConnectionResult.SERVICE_MISSING, R.string.connection_error_missing },
				{ ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, R.string.connection_error_outdated },
				{ ConnectionResult.SERVICE_DISABLED, R.string.connection_error_disabled },
				{ ConnectionResult.SIGN_IN_REQUIRED, R.string.connection_error_sign_in_required },
				{ ConnectionResult.INVALID_ACCOUNT, R.string.connection_error_invalid_account },
				{ ConnectionResult.RESOLUTION_REQUIRED, R.string.connection_error_needs_resolution },
				{ ConnectionResult.NETWORK_ERROR, R.string.connection_error_network },
				{ ConnectionResult.INTERNAL_ERROR, R.string.connection_error_internal },
				{ ConnectionResult.SERVICE_INVALID, R.string.connection_error_invalid },
				{ ConnectionResult.DEVELOPER_ERROR, R.string.connection_error_misconfigured },
				{ ConnectionResult.LICENSE_CHECK_FAILED, R.string.connection_error_license_check_failed },
				{ 999, R.string.connection_error_unknown } };
		for (int[] code : codes)
			assertEquals(c.getString(code[1]), LocationServiceErrorMessages.getErrorString(c, code[0]));
	}
}
