/*
 * Checks where the app lands on start: the splash screen hands over to MainActivity, which shows
 * the login screen for a new user and the order screen for one marked logged in and activated.
 * launch() runs the splash for two simulated seconds and checks the intent it started. It then
 * builds MainActivity from that same intent, so the tests see the activity as the splash would
 * open it.
 */
package hu.melvono.itaxiku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import host.AppRunner;

import hu.melvono.itaxiku.fragments.LogInScreen;
import hu.melvono.itaxiku.fragments.StartOrderScreen;

import java.time.Duration;

@RunWith(AppRunner.class)
public class StartTest {

	private MainActivity launch() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Two seconds of looper time let the splash screen start its next activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The splash must finish itself so it is not left under MainActivity.
		assertTrue(splash.isFinishing());
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	private Fragment screen(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	@Test
	public void newUserLandsOnLoginAndRegistersForPush() {
		MainActivity main = launch();
		assertTrue(screen(main) instanceof LogInScreen);
		assertNotNull(main.findViewById(R.id.email));
		assertNotNull(main.findViewById(R.id.pass));
		assertNotNull(main.findViewById(R.id.login));
		// The sliding menu stays off while the user is not logged in.
		assertTrue(!MainActivity.sm.isSlidingEnabled());
		// The application's started services are read in order: ItaxikService first, then the GCM
		// registration request to GCMIntentService.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ItaxikService.class.getName(), service.getComponent().getClassName());
		Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTRATION", push.getAction());
		assertEquals(GCMIntentService.class.getName(), push.getComponent().getClassName());
	}

	@Test
	public void loggedInUserLandsOnOrderScreen() {
		Context c = RuntimeEnvironment.getApplication();
		// Two flags decide the landing screen: is_user_logged_in in the iTaxiku preferences and
		// activated in the default preferences. Both are written with commit before launch reads
		// them.
		c.getSharedPreferences("iTaxiku", Context.MODE_PRIVATE).edit().putBoolean("is_user_logged_in", true).commit();
		PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("activated", true).commit();
		MainActivity main = launch();
		assertTrue(screen(main) instanceof StartOrderScreen);
		assertTrue(MainActivity.sm.isSlidingEnabled());
		assertNotNull(main.findViewById(R.id.search));
	}
}
