/*
 * Posts the stored "order_id" to API_CANCEL_ORDER_UNDER in the background and, when the
 * single-line reply is "1", also cancels the alarm broadcast whose request code is that id before
 * removing the id from preferences. No toast is shown, and the outcome goes only to an
 * OnTaskExecutedListenerCancel. The line field carries the reply from doInBackground to
 * onPostExecute. "userOnTravel" is cleared and Global.current_request is set to "CancelOrder"
 * whatever the reply.
 */
package hu.melvono.itaxiku.asynctasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import hu.melvono.itaxiku.SampleAlarmReceiver;
import hu.melvono.itaxiku.util.Global;
import hu.melvono.itaxiku.util.OnTaskExecutedListenerCancel;
import hu.melvono.itaxiku.util.PreferencesUtil;
import hu.melvono.itaxiku.util.SpecLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CancelOrderFromUnder extends AsyncTask<String, Void, Void> {

	private SharedPreferences preferences;
	private Context c;
	private SharedPreferences.Editor editor;
	private OnTaskExecutedListenerCancel listener;
	private SpecLogger logger = new SpecLogger("SendOrderAsync");
	/**
	 * Reply line shared between the background step and onPostExecute; it is null after an
	 * IOException, which leads to the failure branch.
	 */
	private String line;
	
	public CancelOrderFromUnder(Context c, OnTaskExecutedListenerCancel listener) {
		this.c = c;
		preferences = c.getSharedPreferences("iTaxiku", Context.MODE_PRIVATE);
		editor = preferences.edit();
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... params) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParameters = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, Global.HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, Global.HTTP_TIMEOUT);
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);
		HttpPost httppost = new HttpPost(Global.API_CANCEL_ORDER_UNDER);
		logger.showLog("Cancelling Order Session Started.");

		try {
			// Pairs.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			// The empty-string default means a missing id is posted as an empty value, while the
			// log line below uses a null default and prints "null".
			nameValuePairs.add(new BasicNameValuePair("order_id", preferences
			        .getString("order_id", "")));

			logger.showLog("OrderID: "
			        + preferences.getString("order_id", null)
			        + " - Cancelling in progress...");

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			BufferedReader rd = new BufferedReader(new InputStreamReader(
			        response.getEntity().getContent()));

			// Only the first reply line is kept, and it must equal "1" exactly to count as
			// success.
			line = rd.readLine();
			logger.showLog("Result: " + line);

		} catch (IOException e) {
			e.printStackTrace();
		}
		httpclient.getConnectionManager().shutdown();

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		PreferencesUtil.savePrefBool(c, "userOnTravel", false);
		if ("1".equals(line)) {
			
			Intent intent = new Intent(c, SampleAlarmReceiver.class);
			// The request code is the stored id parsed as an int, so "1234" gives code 1234. An
			// empty or non-numeric id makes Integer.valueOf throw NumberFormatException on the UI
			// thread. This read must come before editor.remove below, or it would only see the ""
			// default.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(c, Integer.valueOf(preferences.getString("order_id","")), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
			// Cancelling the PendingIntent and handing it to AlarmManager.cancel removes any alarm
			// registered with a matching intent, meaning the same receiver class and request code.
			pendingIntent.cancel();
			alarmManager.cancel(pendingIntent);
			
			editor.remove("order_id");
			editor.commit();
			Global.current_request = "CancelOrder";
			
			listener.onTaskExecutedListenerCancel(true);
		} else {
			// On failure the preferences and any alarm are left untouched, so the order id stays
			// stored.
			Global.current_request = "CancelOrder";
			listener.onTaskExecutedListenerCancel(false);
		}
		super.onPostExecute(result);
	}

}
