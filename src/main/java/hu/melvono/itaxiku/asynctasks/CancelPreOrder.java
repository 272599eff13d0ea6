/*
 * Cancels one specific order whose id is given to the constructor rather than read from
 * preferences, posting it to the same API_CANCEL_ORDER endpoint. On a "1" reply onPostExecute
 * cancels the alarm broadcast whose request code is that id, shows a success toast, removes the
 * stored "order_id" and notifies the listener with true. Any other reply, or none after an
 * IOException, shows a failure toast and notifies with false. "userOnTravel" is cleared and
 * Global.current_request set to "CancelOrder" in both cases.
 */
package hu.melvono.itaxiku.asynctasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import hu.melvono.itaxiku.SampleAlarmReceiver;
import hu.melvono.itaxiku.util.Global;
import hu.melvono.itaxiku.util.PreferencesUtil;
import hu.melvono.itaxiku.util.SpecLogger;
import hu.melvono.itaxiu.interfaces.OnTaskExecutedListener;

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

public class CancelPreOrder extends AsyncTask<String, Void, Void> {

	private SharedPreferences preferences;
	private Context c;
	private SharedPreferences.Editor editor;
	private OnTaskExecutedListener listener;
	private SpecLogger logger = new SpecLogger("SendOrderAsync");
	/**
	 * line holds the first reply line; orderid is fixed at construction and serves both as the
	 * posted form value and as the alarm request code.
	 */
	private String line, orderid;

	public CancelPreOrder(Context c, OnTaskExecutedListener listener, String orderid) {
		this.c = c;
		preferences = c.getSharedPreferences("iTaxiku", Context.MODE_PRIVATE);
		editor = preferences.edit();
		this.orderid = orderid;
		this.listener = listener;

	}

	@Override
	protected Void doInBackground(String... params) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParameters = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, Global.HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, Global.HTTP_TIMEOUT);
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);
		HttpPost httppost = new HttpPost(Global.API_CANCEL_ORDER);
		logger.showLog("Cancelling Order Session Started.");

		try {
			// Pairs.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			// The id is sent exactly as given to the constructor, with no lookup in preferences.
			nameValuePairs.add(new BasicNameValuePair("order_id", this.orderid));

			logger.showLog("OrderID: "
			        + this.orderid	        
			        + " - Cancelling in progress...");

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			BufferedReader rd = new BufferedReader(new InputStreamReader(
			        response.getEntity().getContent()));

			// Only this first line is compared with "1" in onPostExecute.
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
			// orderid must parse as an int, so "57" yields request code 57. A null or non-numeric
			// id throws NumberFormatException here on the UI thread, after the server has already
			// accepted the cancel.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(c, Integer.valueOf(orderid), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
			pendingIntent.cancel();
			alarmManager.cancel(pendingIntent);
			
			Toast.makeText(c, "Sikeresen lemondta a rendelését!",
			        Toast.LENGTH_SHORT).show();
			// This removes the "order_id" key from preferences whether or not it holds the same
			// value as orderid.
			editor.remove("order_id");
			editor.commit();
			Global.current_request = "CancelOrder";
			listener.onTaskExecuted(true);
		} else {
			// On failure neither preferences nor the alarm are changed.
			Toast.makeText(c, "Sikertelen Rendelés Lemondás.",
			        Toast.LENGTH_SHORT).show();
			Global.current_request = "CancelOrder";
			listener.onTaskExecuted(false);
		}
		super.onPostExecute(result);
	}
	
	

}
