/*
 * Shared helpers for the app's Robolectric tests. When the class loads it copies standard output
 * into a buffer and starts the backend inside this JVM. launch runs SplashScreen, passes its next
 * intent to MainActivity, and keeps the controller. The waiting helpers interleave main-looper
 * time with real sleeps, so that background threads and posted UI work both make progress.
 * withServer swaps a public static URL on Global for the length of one step. The stalling and
 * empty-answer servers give tests a request that never answers or one that answers with nothing.
 */
package hu.melvono.itaxiku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import hu.melvono.itaxiku.fragments.RegistrationScreenStep1;
import hu.melvono.itaxiku.fragments.RegistrationScreenStep2;
import hu.melvono.itaxiku.fragments.StartOrderScreen;
import hu.melvono.itaxiku.models.OrderDetails;
import hu.melvono.itaxiku.util.Global;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the backend stand-in in this JVM, launches the app from SplashScreen and waits for the
 * app's background work, as a user would.
 */
public class AppTestSupport {

	/**
	 * Everything printed to standard output lands here as well, including the backend's messages.
	 * logged searches this buffer.
	 */
	private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

	static {
		// Each byte goes to the original stream and to the buffer. write is synchronized because
		// backend threads and the test thread print at the same time.
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public synchronized void write(int b) {
				out.write(b);
				log.write(b);
			}
		}, true, StandardCharsets.UTF_8));
		try {
			// The backend starts once per JVM, when this class is first used. If it fails, class
			// initialisation fails and every test using these helpers errors.
			backend.Backend.start(80, 443);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The last value the backend's log printed after the given words. */
	static String logged(String words) {
		// The value is the run of non-space characters after the words and one space. For example,
		// a log holding "activation PIN 1234" and later "activation PIN 5678" yields "5678". If
		// the words never appear, the result is null.
		Matcher m = Pattern.compile(Pattern.quote(words) + " (\\S+)").matcher(log.toString(StandardCharsets.UTF_8));
		String last = null;
		while (m.find())
			last = m.group(1);
		return last;
	}

	/** Posts a form straight to the backend stand-in, as another device would; returns its answer. */
	static String post(String endpoint, String form) throws IOException {
		// The form is encoded as ISO-8859-1, so characters outside that set are sent as '?'. The
		// answer is read as UTF-8.
		HttpURLConnection http = (HttpURLConnection) new URL("https://api.example/mobil_app/" + endpoint).openConnection();
		http.setDoOutput(true);
		http.getOutputStream().write(form.getBytes(StandardCharsets.ISO_8859_1));
		return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * One listening socket on a free loopback port is created on first use and shared by all later
	 * tests.
	 */
	private static ServerSocket stalling;
	private static final List<Socket> stalled = new ArrayList<Socket>();

	/** The URL of a server that takes connections and never answers. */
	static String stallingUrl() throws IOException {
		if (stalling == null) {
			stalling = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			// The 10 ms accept timeout makes each poll in awaitStalledRequest return quickly, so
			// waitFor can keep running the looper.
			stalling.setSoTimeout(10);
		}
		return "http://127.0.0.1:" + stalling.getLocalPort() + "/";
	}

	/** Waits for the app's request to the stalling server, which leaves it without an answer. */
	static void awaitStalledRequest() throws Exception {
		waitFor(() -> {
			try {
				// Accepted sockets are kept open in the list and never answered, so the app waits
				// until its own timeout.
				return stalled.add(stalling.accept());
			} catch (SocketTimeoutException e) {
				return false;
			}
		});
	}

	/** The URL of a server that answers every request with an empty body. */
	static String emptyAnswerUrl() throws IOException {
		// Each call starts a new server on a free loopback port. It reads each request and answers
		// 200 with length -1, which means no body.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	interface Step {
		void run() throws Exception;
	}

	/** Runs the step with the named URL of Global pointing at another server, and a one-second timeout. */
	static void withServer(String urlField, String url, Step step) throws Exception {
		// getField only finds public fields. The old URL and timeout are restored in finally, even
		// if the step fails.
		Field field = Global.class.getField(urlField);
		Object api = field.get(null);
		int timeout = Global.HTTP_TIMEOUT;
		field.set(null, url);
		Global.HTTP_TIMEOUT = 1000;
		try {
			step.run();
		} finally {
			field.set(null, api);
			Global.HTTP_TIMEOUT = timeout;
		}
	}

	/** The activity of the latest launch, as the system drives it. */
	static ActivityController<MainActivity> mainController;

	/** Launches the app as a new process would: its static order state starts empty. */
	static MainActivity launch() {
		// The tests share one JVM, so static order state left by an earlier test is reset here.
		OrderDetails.preorder = false;
		Global.mypos = null;
		Global.address = " ";
		Global.fromSettings = false;
		Global.clickPos = null;
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// After two seconds of looper time, the activity SplashScreen started is taken as the
		// intent for MainActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		try {
			host.Start.runStartedServices();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// setup takes the activity through create, start and resume before the looper runs.
		mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
		idle();
		return mainController.get();
	}

	/** The device's position, as its network location provider reports it. */
	static void setPosition(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled before the location is simulated.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(location);
	}

	private static int users;

	/** Registers a new user through the screens and stops on step 2; returns the e-mail. */
	static String register(MainActivity main) throws Exception {
		// A counter plus nanoTime keeps e-mails unique across tests and across runs against the
		// same backend.
		String email = "user" + (users++) + "-" + System.nanoTime() + "@mail.example";
		click(main, R.id.toregistration);
		waitForScreen(main, RegistrationScreenStep1.class);
		type(main, R.id.name, "Teszt Elő");
		type(main, R.id.email, email);
		type(main, R.id.phonenumber, "1234567");
		type(main, R.id.pass1, "titok");
		type(main, R.id.pass2, "titok");
		click(main, R.id.continue_on);
		waitForScreen(main, RegistrationScreenStep2.class);
		return email;
	}

	/** A new user, registered without activating and on the order screen. */
	static MainActivity registeredUser() throws Exception {
		MainActivity main = launch();
		register(main);
		click(main, R.id.activation_later);
		waitForScreen(main, StartOrderScreen.class);
		return main;
	}

	/** A new user at the given position, registered and on the order screen. */
	static MainActivity orderingUserAt(double lat, double lng) throws Exception {
		setPosition(lat, lng);
		MainActivity main = registeredUser();
		settle();
		return main;
	}

	static void idle() {
		// 600 ms of looper time lets posted UI work and short delays run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** Waits until none of the app's AsyncTasks runs, then lets their results land. */
	static void settle() throws Exception {
		// This assumes the pool is a ThreadPoolExecutor. Tasks on other executors are not counted.
		waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		idle();
	}

	/** Runs the main looper, its clock going on with real time, until the condition holds, for at most twenty seconds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// There are up to 1000 rounds. Each advances the looper clock 20 ms and sleeps 20 ms of
		// real time, so the looper gets 20 seconds and background threads at least as long in real
		// time.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	static void waitForToast(final String text) throws Exception {
		// The null check comes first, because no toast may have been shown yet.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(text));
	}

	/** Waits for an alert dialog with the given title to be the latest one shown. */
	static AlertDialog waitForDialog(final String title) throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static Fragment screen(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	static void waitForScreen(final MainActivity main, final Class<? extends Fragment> type) throws Exception {
		waitFor(() -> type.isInstance(screen(main)));
	}

	static void type(MainActivity main, int id, String text) {
		((EditText) main.findViewById(id)).setText(text);
	}

	static void click(MainActivity main, int id) {
		main.findViewById(id).performClick();
		idle();
	}

	/** Taps the sliding menu's item with the given label. */
	static void menu(MainActivity main, String label) {
		ListView list = (ListView) main.findViewById(R.id.menulist);
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).equals(label)) {
				// No view is passed, so the menu's item listener sees only the position and id.
				list.performItemClick((View) null, i, i);
				idle();
				return;
			}
		// Reaching here means no item had that label.
		fail("no menu item " + label);
	}

	static String string(MainActivity main, int id) {
		return main.getString(id);
	}

	static void assertScreen(MainActivity main, Class<? extends Fragment> type) {
		assertEquals(type, screen(main).getClass());
	}
}
