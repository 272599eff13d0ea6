/*
 * Each getter wraps the Date in a fresh Calendar in the default zone and reads one field, so the
 * values follow the device's time zone. getMonth turns Calendar's January 0 into 1.
 */
package hu.melvono.itaxiku.custom;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date parts as the order fields keep them; the month is 1-based.
 */
public class Helper {

	private static Calendar calendar(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c;
	}

	public static int getYear(Date date) {
		return calendar(date).get(Calendar.YEAR);
	}

	public static int getMonth(Date date) {
		return calendar(date).get(Calendar.MONTH) + 1;
	}

	public static int getDay(Date date) {
		return calendar(date).get(Calendar.DAY_OF_MONTH);
	}

	public static int getHour(Date date) {
		return calendar(date).get(Calendar.HOUR_OF_DAY);
	}

	public static int getMinutes(Date date) {
		return calendar(date).get(Calendar.MINUTE);
	}

	public static String dateToString(Date date, String pattern) {
		// A new formatter on every call, since SimpleDateFormat is not thread-safe. Month and day
		// names in the pattern come out in the default locale.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}
}
