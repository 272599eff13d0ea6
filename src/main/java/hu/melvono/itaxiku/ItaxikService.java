/*
 * A started service that tracks the device position and, while the user is marked as travelling,
 * posts it to the server every 15 seconds. onCreate runs startService, which takes a first fix
 * through getLocation and getBestLocation and then starts the timer. Each fix, whether a cached
 * last-known location or a listener callback, is written into Global's coordinate strings and into
 * OrderDetails.address for other screens to read. The timer switches GPS updates on while the app
 * is visible and off otherwise. onDestroy cancels the timer and removes all updates.
 */
package hu.melvono.itaxiku;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import hu.melvono.itaxiku.models.AddressDetails;
import hu.melvono.itaxiku.models.OrderDetails;
import hu.melvono.itaxiku.util.Global;
import hu.melvono.itaxiku.util.PreferencesUtil;
import hu.melvono.itaxiku.util.SpecLogger;
import hu.melvono.itaxiku.util.VisibilityManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ItaxikService extends Service implements LocationListener {
    /**
     * Set at the end of onCreate, so getInstance returns null until a service has been created;
     * the ctx argument is not used.
     */
    private static ItaxikService mInstance = null;
    private static SpecLogger logger = new SpecLogger("iTaxi iTaxiService ");
    public static LocationListener LOCATION_LISTENER;
    /**
     * Static, so it holds the task of the most recently created service, and stopTask cancels that
     * one.
     */
    public static TimerTask mTimerTask;
    public LocationManager locationManager;
    private String provider;
    /**
     * Created while the service is constructed, so it posts to the constructing thread; the timer
     * relies on it because requestLocationUpdates without a Looper argument must be called on a
     * thread that has one.
     */
    final Handler handler = new Handler();
    Timer timer = new Timer();
    private boolean isGPSEnabled, isNetworkEnabled;
    private Location location;
    Geocoder geocoder;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    public static synchronized ItaxikService getInstance(Context ctx) {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.showLog("iTaxik Utas Service Created");
        startService();
        // Assigned after startService, so the first fix and the timer start before getInstance can
        // return this service.
        mInstance = this;
    }

    /**
     * Runs off the main thread and sends user_id from the "iTaxiku" preferences, together with
     * Global.userLat and userLng, as a form POST to Global.API_DRIVER_POS; nothing passed to
     * execute is read.
     */
    class saveDriverPosition extends AsyncTask<String, String, Void> {
        @Override
        protected Void doInBackground(String... cordinates) {
            logger.showLog("Location mentés folyamatban");
            // Creating HTTP client
            HttpClient httpClient = new DefaultHttpClient();
            HttpParams httpParameters = httpClient.getParams();
            // Connect and read both time out after Global.HTTP_TIMEOUT, so a stalled server ends
            // in an IOException that is only printed.
            HttpConnectionParams.setConnectionTimeout(httpParameters, Global.HTTP_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParameters, Global.HTTP_TIMEOUT);
            HttpConnectionParams.setTcpNoDelay(httpParameters, true);
            // Creating HTTP Post
            HttpPost httpPost = new HttpPost(Global.API_DRIVER_POS);
            // The same "iTaxiku" file that holds "userId".
            SharedPreferences settings = getBaseContext().getSharedPreferences("iTaxiku", Context.MODE_PRIVATE);
            try {
            // Building post parameters, key and value pair
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
                    1);
            nameValuePairs.add(new BasicNameValuePair("user_id", settings.getString("userId", "")));
            nameValuePairs.add(new BasicNameValuePair("lat", Global.userLat));
            nameValuePairs.add(new BasicNameValuePair("lng", Global.userLng));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                // Making HTTP Request
                HttpResponse response = httpClient.execute(httpPost);
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        response.getEntity().getContent()));
                // Only the first line of the response is read, and its value is not used.
                reader.readLine();
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
            // The connection manager is shut down on both the success path and the IOException
            // path.
            httpClient.getConnectionManager().shutdown();
            return null;
        }
    }

    public void getBestLocation() {
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        Criteria crta = new Criteria();
        // An empty Criteria with enabledOnly false lets any provider be chosen, enabled or not;
        // its last known location, if there is one, is handled by onLocationChanged exactly like a
        // live update.
        provider = locationManager.getBestProvider(crta, false);
        Location location = locationManager.getLastKnownLocation(provider);
        if (location != null) {
            onLocationChanged(location);
        } else {
            logger.showLog("Nincs location jelenleg");
        }
    }

    public void StartLocation() {
        // Does nothing until getLocation or getBestLocation has set locationManager.
        if(locationManager != null)
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000,
                    100, this);
    }

    public void getLocation() {
        try {
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            // getting GPS status
            isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            // getting network status
            isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Network is tried first, and GPS is registered only when network gave no cached fix;
            // for example, with both providers on and a network fix cached, only network updates
            // are requested. Each registration asks for updates at most every 10000 ms and 100 m.
            if (!isGPSEnabled && !isNetworkEnabled) {
                logger.showLog("GSP and NETWORK locationProvider is not enabled...");
                // no location provider is enabled
            } else {
                // First get location from Network Provider
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000,
                            100, this);
                    logger.showLog("Network enabled");
                    if (locationManager != null) {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
                // if GPS Enabled get lat/long using GPS Services
                if (isGPSEnabled == true && location == null) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000,
                            100, this);
                    logger.showLog( "GPS enabled");
                    if (locationManager != null) {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                }
                // Ha találtunk coordinátát
                if (location != null) {
                    // Runs only when a cached fix exists; otherwise Global keeps its earlier
                    // values, which the log line below then prints.
                    Global.lat = String.valueOf(location.getLatitude());
                    Global.lng = String.valueOf(location.getLongitude());
                    Global.userLat = String.valueOf(location.getLatitude());
                    Global.userLng = String.valueOf(location.getLongitude());
                    Global.accurancy = location.getAccuracy();
                    Global.mypos = location;
                    AddressDetails a = new AddressDetails();
                    a.location = location;
                    OrderDetails.address = a;
                }
            }
            logger.showLog( "getLocation: "+Global.lat+", "+Global.lng);
        } catch (Exception e) {
            // Any exception is printed, and the service keeps running with whatever Global already
            // holds.
            e.printStackTrace();
        }
    }

    public void startService() {
        // getBestLocation runs after getLocation, so its last known fix, when present, overwrites
        // the one getLocation stored.
        getLocation();
        getBestLocation();
        doTimerTask();
    }

    /****** Create method for start timer ******/
    public void doTimerTask() {
        // TimerTask.run executes on the Timer's own thread, so the body is posted to handler and
        // the location calls run on the handler's thread; the task first runs at once and then
        // every 15000 ms.
        mTimerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // While the app is visible, GPS updates are requested again on every tick;
                        // when it is hidden, every update for this listener, network included, is
                        // removed. The position is then posted only if the saved flag
                        // "userOnTravel" is true and Global.userLat is not the string "47.28".
                        if(VisibilityManager.getIsVisible()) {
                            if (locationManager != null) {
                                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 100, ItaxikService.this);
                            }
                        } else {
                            if(locationManager != null) {
                                locationManager.removeUpdates(ItaxikService.this);
                            }
                        }
                        // ha a szolgáltatás fut és a felhasználó utazik
                        if(PreferencesUtil.savedDataBool(getBaseContext(), "userOnTravel") && !Global.userLat.equals("47.28"))
                            new saveDriverPosition().execute();
                    }
                });
            }
        };
        // public void schedule (TimerTask task, long delay, long period)
        timer.schedule(mTimerTask, 0, 15000);

    }

    public static void stopTask() {
        if (mTimerTask != null) {
            logger.showLog("iTaxik Utas Service TimerTask Cancel");
            // cancel stops future runs of this task, but the Timer thread stays alive until
            // timer.cancel is called.
            mTimerTask.cancel();
        }
    }

    public void shutdownService() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTask();
        // Cancelling the timer ends its thread; removeUpdates then detaches this listener from
        // every provider.
        timer.cancel();
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Writes the same fields as getLocation, so readers of Global and OrderDetails.address see
        // live updates and cached fixes in the same way.
        if (location != null) {
            Global.lat = String.valueOf(location.getLatitude());
            Global.lng = String.valueOf(location.getLongitude());
            Global.userLat = String.valueOf(location.getLatitude());
            Global.userLng = String.valueOf(location.getLongitude());

            logger.showLog("lat: " + Global.lat + "lng " + Global.lng);
            Global.lat = String.valueOf(location.getLatitude());
            Global.lng = String.valueOf(location.getLongitude());
            Global.accurancy = location.getAccuracy();
            Global.mypos = location;
            AddressDetails a = new AddressDetails();
            a.location = location;
            OrderDetails.address = a;
        }
    }
    @Override
    public void onProviderDisabled(String provider) {
    }
    @Override
    public void onProviderEnabled(String provider) {
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
