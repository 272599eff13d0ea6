/*
 * Receives Google Cloud Messaging callbacks: it keeps the registration id in the default shared
 * preferences and turns each incoming message into either an in-app broadcast with sound or a
 * system notification. handleMessage chooses between the two using VisibilityManager's visibility
 * flag. Before branching it copies the title and subtitle into Global and sets Global.fromPush, so
 * whichever screen opens next can read them. When a notification is built, isInBackground picks
 * the activity it launches, and errors and unregistration are only logged.
 */
package hu.melvono.itaxiku;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import hu.melvono.itaxiku.util.Global;
import hu.melvono.itaxiku.util.Settings;
import hu.melvono.itaxiku.util.SpecLogger;
import hu.melvono.itaxiku.util.Util;
import hu.melvono.itaxiku.util.VisibilityManager;

import java.io.IOException;
import java.util.List;

public class GCMIntentService extends GCMBaseIntentService {
    SpecLogger logger = new SpecLogger("GCMIntentService");
    private static final String TAG = "===GCMIntentService===";
    private String pushRegId;
    private boolean isRunning = false;

    /**
     * The base class is given Settings.GCMAPIKEY as the sender id it registers for.
     */
    public GCMIntentService() {
        super(Settings.GCMAPIKEY);
    }

    @Override
    protected void onRegistered(Context ctx, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
        // The id is kept in this instance field, which lasts only as long as the service object,
        // and under the key "pushregid" in the default preferences; commit writes synchronously
        // before returning.
        setPushRegId(registrationId);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editorteszt = preferences.edit();
        editorteszt.putString("pushregid", registrationId);
        editorteszt.commit();
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "unregistered = " + registrationId);
    }

    @Override
    protected void onMessage(Context ctx, Intent intent) {
        Log.i(TAG, "new message= ");
        handleMessage(ctx, intent);
    }

    /*
        Ha az alkalmazás fut megjelenítünk egy üzeneet, és játszuk a hangot, ha nem
        akkor egy értesítést küldünk ki
    */
    private void handleMessage(Context context, Intent intent) {
        // isRunning is overwritten on every message, so it reflects visibility at the moment this
        // message arrives.
        if (VisibilityManager.getIsVisible()) {
            isRunning = true;
        } else {
            isRunning = false;
        }
        CharSequence tickerTitle = intent.getStringExtra("title");
        // The subtitle arrives Base64-encoded, while the title is used as sent. A message without
        // a "title" extra gets an empty title.
        CharSequence tickerText = Util.stringFromBase64(intent.getStringExtra("subtitle"));
        String title = tickerTitle == null ? "" : tickerTitle.toString();
        String subtitle = tickerText.toString();
        Global.fromPush = true;
        Global.pushTitle = title;
        Global.pushSubTitle = subtitle;
        if (isRunning) {
            Log.d("Debug", "isRunning most");
            Intent bintent = new Intent();
            // Receivers for this action get the same title and subtitle that were already stored
            // in Global above.
            bintent.setAction("hu.melvono.itaxiku.PUSHRECIVIED");
            bintent.putExtra("title", title);
            bintent.putExtra("subtitle", subtitle);
            sendBroadcast(bintent);
            playSoundForMessage(context);
        } else {
            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_launcher);
            // The notification plays the default notification sound and is removed once the user
            // taps it.
            NotificationCompat.Builder b = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(icon)
                    .setContentTitle(title)
                    .setContentText(subtitle)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setAutoCancel(true);
            Intent notificationIntent;
            // With no foreground process of this package the tap opens SplashScreen, otherwise it
            // opens MainActivity.
            if (isInBackground())
                notificationIntent = new Intent(this, SplashScreen.class);
            else
                notificationIntent = new Intent(this, MainActivity.class);
            // FLAG_ONE_SHOT lets the pending intent fire only once; because the notification is
            // posted under the fixed id 9888, a newer message replaces the one already shown
            // instead of adding a second.
            int flags = PendingIntent.FLAG_ONE_SHOT;
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, flags);
            b.setContentIntent(contentIntent);
            NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(9888, b.build());
        }
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        return super.onRecoverableError(context, errorId);
    }

    public String getPushRegId() {
        return pushRegId;
    }

    public void setPushRegId(String pushRegId) {
        this.pushRegId = pushRegId;
    }

    /**
     * Resolves the first package of each running process and returns false as soon as one
     * belonging to this app has IMPORTANCE_FOREGROUND; otherwise it returns true, including when
     * no process of this app is listed. A package that cannot be resolved leaves p null, and that
     * process is skipped.
     */
    public boolean isInBackground() {
        ActivityManager activityManager = (ActivityManager) getSystemService( Context.ACTIVITY_SERVICE );
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo appProcess : appProcesses){
            PackageInfo p = null;
            try {
                p = getPackageManager().getPackageInfo(appProcess.pkgList[0], PackageManager.GET_PERMISSIONS);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (p != null && p.packageName.equals(getPackageName())){
                if(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    logger.showLog("IsInBackground FALSE");
                    return false;
                }
            }
        }
        logger.showLog("IsInBackground TRUE");
        return true;
    }

    private void playSoundForMessage(Context c) {
        // Plays the default notification sound on the notification stream. The player releases
        // itself when playback completes, or at once when it cannot play.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        MediaPlayer mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(c, notification);
            // The stream type is set before prepare, since the player applies it only at that
            // point.
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mMediaPlayer.prepare();
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mMediaPlayer.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mMediaPlayer.release();
        } catch (SecurityException e) {
            e.printStackTrace();
            mMediaPlayer.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mMediaPlayer.release();
        } catch (IOException e) {
            e.printStackTrace();
            mMediaPlayer.release();
        }
    }
}
