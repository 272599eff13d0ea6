// Stand-in for the device that runs the app (Robolectric hosts it here): it launches SplashScreen,
// runs the services that the app starts and the broadcasts they send, as the system would, goes on
// to MainActivity and prints what its first screen shows.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(AppRunner.class)
@Config(sdk = 35)
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Activity splash = Robolectric.buildActivity(Class.forName("hu.melvono.itaxiku.SplashScreen").asSubclass(Activity.class)).setup().get();
		System.out.println("== " + splash.getClass().getSimpleName());
		print(splash.getWindow().getDecorView(), "");
		runStartedServices();
		// Moves the main looper's clock ahead two seconds and runs what falls due, with no real
		// waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		System.out.println("== " + main.getClass().getSimpleName());
		print(main.getWindow().getDecorView(), "");
	}

	/** Runs each service the app started, the broadcast-started ones included. */
	public static void runStartedServices() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf((android.app.Application) RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Service service = Robolectric.buildService(type, intent).create().get();
			System.out.println("service started: " + type.getSimpleName());
			if (service instanceof IntentService) {
				// Called straight on this thread, unlike a device's IntentService, which hands the
				// intent to its own worker thread and stops itself after; onDestroy is never run
				// here.
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				// Flags 0 and start id 1 for every service, where the system numbers each start.
				service.onStartCommand(intent, 0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The visible texts, fields and buttons of a view tree, one a line. */
	public static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof EditText) {
			EditText field = (EditText) view;
			System.out.println(indent + "field [" + field.getText() + "] hint: " + field.getHint());
		} else if (view instanceof Button) {
			System.out.println(indent + "button: " + ((Button) view).getText());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + "text: " + ((TextView) view).getText());
		} else if (view instanceof ImageButton) {
			System.out.println(indent + "image button");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				print(group.getChildAt(i), indent);
		}
	}
}
