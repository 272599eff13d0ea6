package hu.melvono.itaxiku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the backend stand-in in this JVM, launches the app from SplashScreen and waits for the
 * app's background work, as a user would.
 */
public class AppTestSupport {

	private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

	static {
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new java.io.OutputStream() {
			@Override
			public synchronized void write(int b) {
				out.write(b);
				log.write(b);
			}
		}, true));
		try {
			backend.Backend.start(80);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The last value the backend's log printed after the given words. */
	static String logged(String words) {
		Matcher m = Pattern.compile(Pattern.quote(words) + " (\\S+)").matcher(log.toString());
		String last = null;
		while (m.find())
			last = m.group(1);
		return last;
	}

	static MainActivity launch() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		idle();
		return main;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	static void waitForToast(final String text) throws Exception {
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(text));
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
				list.performItemClick((View) null, i, i);
				idle();
				return;
			}
		fail("no menu item " + label);
	}

	static String string(MainActivity main, int id) {
		return main.getString(id);
	}

	static void assertScreen(MainActivity main, Class<? extends Fragment> type) {
		assertEquals(type, screen(main).getClass());
	}
}
