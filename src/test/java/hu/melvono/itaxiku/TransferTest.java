/*
 * Checks the airport transfer screens: their input checks and toasts, the fee query with its
 * dialog, stalled and empty answers, and the pre-order each screen sends. The helpers drive the
 * shared DateTimePickerDialog and read the stored pre-order type from the local preorders
 * database; OrderingTest reuses pickTwoDaysAhead. Both tests start from OrderingTestUser.at() and
 * reach their screens through the sliding menu.
 */
package hu.melvono.itaxiku;

import static hu.melvono.itaxiku.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;

import hu.melvono.itaxiku.custom.DateTimePickerDialog;
import hu.melvono.itaxiku.fragments.PreOrdersScreen;
import hu.melvono.itaxiku.fragments.TransferFromAirportScreen;
import hu.melvono.itaxiku.fragments.TransferToAirportScreen;

import java.util.Calendar;

@RunWith(AppRunner.class)
public class TransferTest {

	/** Saves a date and time two days ahead in the date-time picker that is open. */
	static void pickTwoDaysAhead() {
		// Works on whatever dialog is latest, so a date-time picker must be open. The date set is
		// now plus two days, at the current time of day.
		DateTimePickerDialog picker = (DateTimePickerDialog) ShadowDialog.getLatestDialog();
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DAY_OF_MONTH, 2);
		picker.setDateTime(when);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Picks a date and time in the picker that the date field opens. */
	static void pickDate(MainActivity main) {
		// Focusing the date field is what opens the picker, and idle lets it show before it is
		// filled.
		main.findViewById(R.id.date_and_time).requestFocus();
		idle();
		pickTwoDaysAhead();
	}

	static String preorderType(MainActivity main, String orderId) {
		SQLiteDatabase db = main.openOrCreateDatabase("preorders_db.db", 0, null);
		Cursor row = db.rawQuery("select type, is_airport from table_preorders where order_id = ?", new String[] { orderId });
		row.moveToFirst();
		// Concatenates the type text with the is_airport integer, so a trip of type to with the
		// airport flag set reads to1.
		String type = row.getString(0) + row.getInt(1);
		row.close();
		return type;
	}

	@Test
	public void transferToTheAirportShowsTheFeeAndSendsThePreOrder() throws Exception {
		MainActivity main = OrderingTestUser.at();
		menu(main, "Transzfer a reptérre");
		assertScreen(main, TransferToAirportScreen.class);
		type(main, R.id.address, "");
		click(main, R.id.fee);
		// Each missing input has its own toast: no address for the fee, no address for sending,
		// then no date once the address is filled.
		assertEquals("A fuvardíj számításához adja meg a címet!", ShadowToast.getTextOfLatestToast());
		click(main, R.id.send);
		assertEquals(string(main, R.string.transfer_address_require), ShadowToast.getTextOfLatestToast());
		type(main, R.id.address, "Andrássy út 60");
		click(main, R.id.send);
		assertEquals(string(main, R.string.order_no_date_text), ShadowToast.getTextOfLatestToast());
		// A fee request that gets no answer says so.
		withServer("API_GETFEE", stallingUrl(), () -> {
			click(main, R.id.fee);
			awaitStalledRequest();
			waitForToast(string(main, R.string.info_error_in_quering_datas));
		});

		click(main, R.id.fee);
		waitForDialog(string(main, R.string.alertdialog_fee_title));
		// 16.2 km to the airport: 1000 + 300 per km, shown as 110 % to 120 %.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().matches(".*Fuvardíj: 6\\d{3} - 7\\d{3} Forint"));

		pickDate(main);
		click(main, R.id.send);
		waitForScreen(main, PreOrdersScreen.class);
		assertTrue(ShadowToast.showedToast(string(main, R.string.taxi_preorder_done)));
		// The sent transfer is stored locally with type to and airport flag 1.
		assertEquals("to1", preorderType(main, main.getSharedPreferences("iTaxiku", 0).getString("order_id", "")));
	}

	@Test
	public void transferFromTheAirportFindsTheAddressAnywhereInHungary() throws Exception {
		MainActivity main = OrderingTestUser.at();
		menu(main, "Transzfer a reptérről");
		assertScreen(main, TransferFromAirportScreen.class);
		click(main, R.id.fee);
		assertEquals("A fuvardíj számításához adja meg a címet!", ShadowToast.getTextOfLatestToast());
		click(main, R.id.send);
		assertEquals("Kérjük, adja meg a célcímet és az időpontot!", ShadowToast.getTextOfLatestToast());

		// Letters outside Latin-1 reach the server, and a quote does not break the query.
		type(main, R.id.where_to, "Üllői út");
		click(main, R.id.fee);
		waitForDialog(string(main, R.string.alertdialog_fee_title));
		// The fee query geocodes the street and writes the full address back into the field before
		// the fee dialog shows.
		assertEquals("Üllői út 100, Budapest", ((android.widget.EditText) main.findViewById(R.id.where_to)).getText().toString());
		// Clears the recorded alert dialogs so the old fee dialog cannot be taken for a new
		// result.
		ShadowAlertDialog.reset();
		type(main, R.id.where_to, "Piac utca \"20\"");
		click(main, R.id.fee);
		waitForToast(string(main, R.string.toast_error_during_query_of_address));

		((android.widget.Spinner) main.findViewById(R.id.citys)).setSelection(1);
		idle();
		type(main, R.id.where_to, "Piac utca");
		type(main, R.id.flightnumber, "W6 2201");
		type(main, R.id.fromairport, "London");
		type(main, R.id.table_name, "Teszt Elek");
		click(main, R.id.fee);
		waitForDialog(string(main, R.string.alertdialog_fee_title));
		assertEquals("Piac utca 20, Debrecen", ((android.widget.EditText) main.findViewById(R.id.where_to)).getText().toString());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Forint"));
		// An empty answer to the fee request says so.
		withServer("API_GETFEE", emptyAnswerUrl(), () -> {
			click(main, R.id.fee);
			waitForToast(string(main, R.string.info_error_in_quering_datas));
		});

		pickDate(main);
		click(main, R.id.send);
		waitForScreen(main, PreOrdersScreen.class);
		// The sent transfer is stored locally with type from and airport flag 1.
		assertEquals("from1", preorderType(main, main.getSharedPreferences("iTaxiku", 0).getString("order_id", "")));
		String orders = post("getpreorder.php?uid=" + main.getSharedPreferences("iTaxiku", 0).getString("userId", ""), "");
		// The server keeps the resolved destination and the sign text exactly as sent.
		assertTrue(orders, orders.contains("\"t_address_from_airport\":\"Piac utca 20, Debrecen\"") && orders.contains("\"t_table_text\":\"Teszt Elek\""));
	}
}
