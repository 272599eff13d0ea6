/*
 * Drives registration, activation, login, password reset, profile editing and the sliding menu
 * through the real screens under Robolectric, against the backend started by AppTestSupport. Each
 * test launches the app, types into fields by view id, clicks, and then waits for a toast or a
 * fragment before asserting. Stored state is checked in two places: the private "iTaxiku"
 * preferences and the default shared preferences. PINs and new passwords are read back from what
 * the backend printed to standard output.
 */
package hu.melvono.itaxiku;

import static hu.melvono.itaxiku.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;

import hu.melvono.itaxiku.fragments.*;
import hu.melvono.itaxiku.util.Util;

import java.time.LocalDate;

@RunWith(AppRunner.class)
public class AccountTest {

	/**
	 * This private preferences file holds login state, the e-mail and the hashed password. Other
	 * asserts read "activated" from the default shared preferences instead, so the two sources are
	 * not interchangeable.
	 */
	private SharedPreferences prefs(MainActivity main) {
		return main.getSharedPreferences("iTaxiku", Context.MODE_PRIVATE);
	}

	/**
	 * Clearing the toast first makes the wait end only on this attempt's answer, whether success
	 * or failure. The caller then checks which answer it was.
	 */
	private void login(MainActivity main, String email, String pass) throws Exception {
		type(main, R.id.email, email);
		type(main, R.id.pass, pass);
		ShadowToast.reset();
		click(main, R.id.login);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	/**
	 * The tests expect 11 items before activation and 10 after, so this count shows whether the
	 * account counts as activated.
	 */
	private int menuSize(MainActivity main) {
		return ((ListView) main.findViewById(R.id.menulist)).getCount();
	}

	@Test
	public void registrationChecksTheFormAndRefusesAKnownEmail() throws Exception {
		MainActivity main = launch();
		click(main, R.id.toregistration);
		// With every field empty, one toast carries all the empty-field messages together.
		click(main, R.id.continue_on);
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast.contains(string(main, R.string.name_field_must_be_filled)));
		assertTrue(toast.contains(string(main, R.string.email_filed_must_be_filled)));
		// Now the name is filled, so its message must be gone. The three remaining faults, email,
		// phone length and password mismatch, all show in one toast.
		type(main, R.id.name, "Teszt Elek");
		type(main, R.id.email, "not-an-email");
		type(main, R.id.phonenumber, "123");
		type(main, R.id.pass1, "a");
		type(main, R.id.pass2, "b");
		click(main, R.id.continue_on);
		toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast.contains(string(main, R.string.email_address_is_not_valid)));
		assertTrue(toast.contains(string(main, R.string.phone_number_is_7_char)));
		assertTrue(toast.contains(string(main, R.string.two_passwords_are_not_equal)));
		assertFalse(toast.contains(string(main, R.string.name_field_must_be_filled)));
		// Back returns to the login screen, where register starts by clicking toregistration.
		main.onBackPressed();
		idle();

		String email = register(main);
		assertEquals(string(main, R.string.successful_registration), ShadowToast.getTextOfLatestToast());

		// This fresh launch starts on the login screen, because the registered user is not logged
		// in.
		MainActivity again = launch();
		click(again, R.id.toregistration);
		type(again, R.id.name, "Másik");
		type(again, R.id.email, email);
		type(again, R.id.phonenumber, "7654321");
		type(again, R.id.pass1, "x");
		type(again, R.id.pass2, "x");
		click(again, R.id.continue_on);
		// The backend refuses the duplicate e-mail, and the app then falls back to the login
		// screen.
		waitForToast(string(again, R.string.this_email_has_been_already_registered));
		waitForScreen(again, LogInScreen.class);
	}

	@Test
	public void step2ActivatesOnlyWithThePinFromTheSms() throws Exception {
		MainActivity main = launch();
		register(main);
		// A wrong PIN leaves the account unactivated, so the menu still has 11 items.
		type(main, R.id.check_code, "0000");
		click(main, R.id.activation_now);
		waitForToast(string(main, R.string.toast_unsuccessfull_activation));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("activated", false));
		assertEquals(11, menuSize(main));

		// The correct PIN is the latest one the backend printed after the words "activation PIN".
		type(main, R.id.check_code, logged("activation PIN"));
		click(main, R.id.activation_now);
		waitForScreen(main, StartOrderScreen.class);
		assertEquals(string(main, R.string.toast_sucessfull_activation), ShadowToast.getTextOfLatestToast());
		assertTrue(prefs(main).getBoolean("is_user_logged_in", false));
		assertEquals(10, menuSize(main));
	}

	@Test
	public void activateLaterThenFromTheMenuWithAResentPin() throws Exception {
		MainActivity main = launch();
		register(main);
		// The first PIN is captured before the resend. This is how the test can prove that the
		// resend issues a different PIN and that the old one no longer works.
		String oldPin = logged("activation PIN");
		click(main, R.id.activation_later);
		waitForScreen(main, StartOrderScreen.class);
		assertFalse(prefs(main).getBoolean("activated", true));
		menu(main, "Aktiválás");
		assertScreen(main, ActivationScreen.class);

		click(main, R.id.send_sms);
		waitForToast(string(main, R.string.successful_sms_send));
		String newPin = logged("activation PIN");
		assertFalse(newPin.equals(oldPin));
		type(main, R.id.check_code, oldPin);
		click(main, R.id.activation_now);
		waitForToast(string(main, R.string.toast_unsuccessfull_activation));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("activated", false));
		// Leaving the app while a PIN is being checked is no crash.
		withServer("API_PIN_ACTIVATION", stallingUrl(), () -> {
			click(main, R.id.activation_now);
			awaitStalledRequest();
			mainController.pause().stop().destroy();
			settle();
		});

		// The user is still logged in from "activate later", so the menu is reachable straight
		// after launch and the resent PIN can be used.
		MainActivity again = launch();
		menu(again, "Aktiválás");
		type(again, R.id.check_code, newPin);
		click(again, R.id.activation_now);
		waitForScreen(again, StartOrderScreen.class);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(again).getBoolean("activated", false));
		assertEquals(10, menuSize(again));
	}

	@Test
	public void loginChecksTheFieldsAndThePassword() throws Exception {
		String email = register(launch());
		MainActivity main = launch();
		assertScreen(main, LogInScreen.class);
		// With both fields empty, the click only raises the fill-out-the-fields toast and sends no
		// request.
		click(main, R.id.login);
		assertEquals(string(main, R.string.toast_to_enter_please_fill_out_the_fields), ShadowToast.getTextOfLatestToast());
		login(main, email, "rossz");
		assertEquals("Sikertelen belépés. 0#0", ShadowToast.getTextOfLatestToast());
		assertScreen(main, LogInScreen.class);

		login(main, email, "titok");
		waitForScreen(main, StartOrderScreen.class);
		assertEquals(email, prefs(main).getString("email", ""));
		// Only the MD5 hash of the password is stored, never the typed text.
		assertEquals(Util.md5("titok"), prefs(main).getString("pass", ""));
		assertFalse(prefs(main).getBoolean("activated", true));
		assertTrue(prefs(main).getBoolean("is_user_logged_in", false));
		// The sliding menu is enabled only after a successful login; logging out disables it
		// again, as the menu test checks.
		assertTrue(MainActivity.sm.isSlidingEnabled());
	}

	@Test
	public void forgottenPasswordSendsANewOne() throws Exception {
		String email = register(launch());
		MainActivity main = launch();
		click(main, R.id.newpass);
		assertScreen(main, AskNewPass.class);
		// An address the backend has never seen gets the not-in-database toast, and the screen
		// stays put.
		type(main, R.id.email, "nobody@mail.example");
		click(main, R.id.send);
		waitForToast(string(main, R.string.new_pass_not_in_database));
		type(main, R.id.email, email);
		click(main, R.id.send);
		waitForToast(string(main, R.string.new_pass_sended));
		waitForScreen(main, LogInScreen.class);
		// Returning to the login screen resets the action bar to the base title.
		assertEquals(string(main, R.string.actionbar_base_title),
				((TextView) main.findViewById(com.markupartist.android.widget.actionbar.R.id.actionbar_title)).getText().toString());

		// The old password is refused once a new one has been sent. The new one is read from the
		// backend's log.
		login(main, email, "titok");
		assertScreen(main, LogInScreen.class);
		login(main, email, logged("new password"));
		waitForScreen(main, StartOrderScreen.class);
	}

	@Test
	public void profileShowsAndSavesTheUsersData() throws Exception {
		String email = register(launch());
		MainActivity main = launch();
		login(main, email, "titok");
		waitForScreen(main, StartOrderScreen.class);
		// An empty answer, and a server that never answers, are reported on the screen.
		String error = string(main, R.string.info_error_in_quering_datas);
		// An empty body and a request that times out after one second both end in the same error
		// text in the info view.
		withServer("API_GET_PROFILE", emptyAnswerUrl(), () -> {
			menu(main, "Profilom");
			waitFor(() -> ((TextView) main.findViewById(R.id.info)).getText().toString().equals(error));
		});
		withServer("API_GET_PROFILE", stallingUrl(), () -> {
			menu(main, "Profilom");
			awaitStalledRequest();
			waitFor(() -> ((TextView) main.findViewById(R.id.info)).getText().toString().equals(error));
		});
		menu(main, "Profilom");
		assertScreen(main, MyProfileScreen.class);
		// The profile loads in the background, so the test waits for the name before it reads the
		// other fields.
		waitFor(() -> ((EditText) main.findViewById(R.id.name)).getText().toString().equals("Teszt Elő"));
		assertEquals(email, ((EditText) main.findViewById(R.id.email)).getText().toString());
		// The seven digits typed at registration come back with the fixed prefix the test expects.
		assertEquals("0036201234567", ((EditText) main.findViewById(R.id.phonenumber)).getText().toString());
		assertEquals("Regisztráció dátuma: " + LocalDate.now(), ((TextView) main.findViewById(R.id.regdate)).getText().toString());

		String newEmail = "new-" + email;
		type(main, R.id.name, "Új Név");
		type(main, R.id.email, newEmail);
		type(main, R.id.pass1, "uj");
		// "uj" and "új" differ, so the save is refused with the mismatch toast and nothing is
		// sent.
		type(main, R.id.pass2, "új");
		click(main, R.id.savebutton);
		assertEquals(string(main, R.string.toast_the_2_entered_pass_is_not_equal), ShadowToast.getTextOfLatestToast());
		type(main, R.id.pass2, "uj");
		click(main, R.id.savebutton);
		waitForToast("Az adatok mentése sikeres!");
		// Logging out and back in with the new e-mail and password proves the save changed the
		// account on the backend.
		menu(main, "Kijelentkezés");
		login(main, newEmail, "uj");
		waitForScreen(main, StartOrderScreen.class);
		menu(main, "Profilom");
		waitFor(() -> ((EditText) main.findViewById(R.id.name)).getText().toString().equals("Új Név"));
	}

	@Test
	public void menuOpensEachScreenLogsOutAndExits() throws Exception {
		MainActivity main = registeredUser();
		// Labels and screens are paired by index. Before each tap the menu is opened with toggle,
		// and each tap must show its screen and close the menu.
		String[] labels = { "Profilom", "Rendelés történet", "Aktív rendelések", "Transzfer a reptérre", "Transzfer a reptérről",
				"Aktiválás", "Felhasználási feltételek", "Használati útmutató", "Taxi rendelés" };
		Class<?>[] screens = { MyProfileScreen.class, OrdersScreen.class, PreOrdersScreen.class, TransferToAirportScreen.class,
				TransferFromAirportScreen.class, ActivationScreen.class, FragmentPolicy.class, FragmentUserManual.class, StartOrderScreen.class };
		for (int i = 0; i < labels.length; i++) {
			MainActivity.sm.toggle();
			menu(main, labels[i]);
			assertEquals(screens[i], screen(main).getClass());
			assertFalse(MainActivity.sm.isMenuShowing());
		}

		// Back on a top screen asks to exit. The negative button closes the dialog and leaves the
		// activity running.
		main.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(exit.isShowing());
		assertFalse(main.isFinishing());

		MainActivity.sm.toggle();
		menu(main, "Kijelentkezés");
		assertScreen(main, LogInScreen.class);
		assertFalse(MainActivity.sm.isSlidingEnabled());
		assertFalse(prefs(main).getBoolean("is_user_logged_in", true));

		// After logout, back asks again, and the positive button finishes the activity.
		main.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
	}
}
