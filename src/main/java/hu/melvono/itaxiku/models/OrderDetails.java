/*
 * The pickers and order screens share these static fields. setCurrentTimeForOrder fills all five
 * time fields from now. The string methods format whatever the fields hold, so unset fields print
 * as zeros.
 */
package hu.melvono.itaxiku.models;

import java.util.Calendar;
import java.util.Locale;

/**
 * The order being put together: now or later, and for when. The month is 1-based.
 */
public class OrderDetails {

	public static boolean preorder = false;
	public static int year, month, day, hour, minute;
	public static AddressDetails address;

	/**
	 * yyyy-MM-dd, as the server stores odate.
	 */
	public static String getOrderDateString() {
		// Locale.US keeps ASCII digits, and the zero padding turns month 3 and day 5 into 03 and
		// 05.
		return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
	}

	/**
	 * HH:mm:ss, as the server stores otime.
	 */
	public static String getOrderTimeString() {
		// Seconds are always 00, because only the minute is chosen.
		return String.format(Locale.US, "%02d:%02d:00", hour, minute);
	}

	public static String getFullOrderTimeString() {
		return getOrderDateString() + " " + String.format(Locale.US, "%02d:%02d", hour, minute);
	}

	public static void setCurrentTimeForOrder() {
		Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		// Calendar months start at 0, so one is added to keep this class 1-based.
		month = c.get(Calendar.MONTH) + 1;
		day = c.get(Calendar.DAY_OF_MONTH);
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);
	}
}
