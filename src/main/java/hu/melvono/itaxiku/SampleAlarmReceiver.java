/*
 * Schedules one wake-up alarm per order and, when it fires, starts the scheduling service under a
 * wake lock. setAlarm builds a broadcast aimed at this same receiver, so the path is setAlarm,
 * then AlarmManager, then onReceive, then startWakefulService.
 */
package hu.melvono.itaxiku;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Wakes the device for a pre-order's reminder and hands the work to SampleSchedulingService. Each
 * alarm's request code is its order id, which is how CancelOrderFromUnder and CancelPreOrder
 * cancel it.
 */
public class SampleAlarmReceiver extends WakefulBroadcastReceiver {

	/**
	 * The reminder goes off this long before the ordered time.
	 */
	public static final long REMINDER_BEFORE_MS = 15 * 60 * 1000;

	@Override
	public void onReceive(Context context, Intent intent) {
		startWakefulService(context, new Intent(context, SampleSchedulingService.class));
	}

	public void setAlarm(Context context, String orderId, long orderTimeMillis) {
		// A non-numeric order id makes Integer.valueOf throw NumberFormatException.
		// FLAG_UPDATE_CURRENT means a second call with the same id reuses the same PendingIntent,
		// so the new alarm replaces the old one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.valueOf(orderId),
				new Intent(context, SampleAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// An order at 10:00 gives an alarm at 09:45.
		alarmManager.set(AlarmManager.RTC_WAKEUP, orderTimeMillis - REMINDER_BEFORE_MS, pendingIntent);
	}
}
