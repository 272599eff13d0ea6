package hu.melvono.itaxiku;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import hu.melvono.itaxiku.util.Global;
import hu.melvono.itaxiku.util.SpecLogger;

/**
 * This {@code IntentService} does the app's actual work.
 * {@code SampleAlarmReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class SampleSchedulingService extends IntentService {
	
	  public static final String TAG = "Scheduling Demo";
	  // An ID used to post the notification.
	  public static final int NOTIFICATION_ID = 1;
	  public static final String URL = "http://www.google.com";
	  public static final String SEARCH_STRING = "doodle";
	  
	  public static SpecLogger logger = new SpecLogger("AlarmManagerSvce");
	  
	  
	  NotificationCompat.Builder builder;

	  public SampleSchedulingService() {
	    super("SchedulingService");
	  }

	  /**
	   * The system calls this to perform work when the intent is delivered.
	   */
		@Override
	  protected void onHandleIntent(Intent intent) {
			
		 	logger.showLog("OnHandleIntent");
			sendNotification(getString(R.string.taxi_is_coming_in_15_min));
	    // Releases the wake lock SampleAlarmReceiver took. It must come after the notification is
	    // posted, or the device may sleep before the work finishes.
	    SampleAlarmReceiver.completeWakefulIntent(intent);
	  }
	  
	  
	  private NotificationManager mNotificationManager;
	  
	  
	  private void sendNotification(String msg) {
		  mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    // Tapping the notification opens SplashScreen. Request code 0 with no flags reuses any
	    // matching pending intent.
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
	        new Intent(this, SplashScreen.class), 0);
	    // This static flag makes MainActivity open PreOrdersScreen for a logged-in user. It lives
	    // only as long as the process does.
	    Global.fromPreorderPush = true;
	    NotificationCompat.Builder mBuilder =
	        new NotificationCompat.Builder(this)
	        .setSmallIcon(R.drawable.ic_launcher)
	        .setContentTitle(getString(R.string.app_name))
	        .setStyle(new NotificationCompat.BigTextStyle()
	        .bigText(msg))
	        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
	        .setContentText(msg);
	    
	    // The notification is removed once the user taps it.
	    mBuilder.setAutoCancel(true);
	    mBuilder.setContentIntent(contentIntent);
	    // The fixed NOTIFICATION_ID means each new notification replaces the previous one instead
	    // of stacking.
	    mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	   
	  }

	}
