/*
 * Checks the state of the stored order by posting "order_id" and parsing a JSON reply whose
 * "success" field decides the result. On "1" it copies the taxi's phone, plate and car type, plus
 * the order number and driver name, into the "iTaxiku" preferences and commits them before
 * reporting success. The successful field carries the outcome to onPostExecute. That method calls
 * the listener only when one was given, and sets Global.current_request to "CheckOrder" only on
 * success.
 */
package hu.melvono.itaxiku.asynctasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import hu.melvono.itaxiku.util.Global;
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
import org.json.JSONException;
import org.json.JSONObject;

public class CheckOrder extends AsyncTask<String, Void, Boolean> {

	private OnTaskExecutedListener listener;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private SpecLogger logger = new SpecLogger("CheckOrderAsync");
	private String success, line;
	private JSONObject json;
	/**
	 * Defaults to false and stays false for "0", for any success value other than "1", and after
	 * an IOException or JSONException.
	 */
	private boolean successful;
	private StringBuilder result;

	public CheckOrder(Context c, OnTaskExecutedListener listener) {
		this.listener = listener;
		this.preferences = c.getSharedPreferences("iTaxiku", Context.MODE_PRIVATE);
		this.editor = preferences.edit();
		this.result = new StringBuilder();
	}

	@Override
	protected Boolean doInBackground(String... params) {

		HttpClient httpclient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), Global.HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpclient.getParams(), Global.HTTP_TIMEOUT);
		HttpPost httppost = new HttpPost(Global.API_CHECK_ORDER);
		logger.showLog("Check Order Post Session: " + Global.API_CHECK_ORDER);

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			// A missing stored id is posted as an empty value.
			nameValuePairs.add(new BasicNameValuePair("order_id", preferences
			        .getString("order_id", "")));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			BufferedReader rd = new BufferedReader(new InputStreamReader(response
			        .getEntity().getContent()));

			while ((line = rd.readLine()) != null) {
				result.append(line);
			}
			logger.showLog("Result: " + result.toString());
			json = new JSONObject(result.toString());

			// Reading with get().toString() makes a numeric 1 and the string "1" both compare
			// equal to "1".
			success = json.get("success").toString();
			logger.showLog("Success: " + success);
			if (success.equals("0")) {
				successful = false;
			} else if (success.equals("1")) {
				// Mapping: taxi.telefon to driver_phone, taxi.rendszam to plate, taxi.auto_tipus
				// to car_type, top-level orderid to order_number and drivername to driver_name. A
				// missing key throws JSONException before commit, so successful stays false.
				JSONObject taxi = json.getJSONObject("taxi");
				editor.putString("driver_phone", taxi.getString("telefon"));
				editor.putString("plate", taxi.getString("rendszam"));
				editor.putString("car_type", taxi.getString("auto_tipus"));
				editor.putString("order_number", json.getString("orderid"));
				editor.putString("driver_name", json.getString("drivername"));
				editor.commit();
				successful = true;
				// Returning from inside the try still runs the finally block, so connections are
				// shut down on this path as well.
				return true;
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including success, "0", other values and both caught exceptions.
			httpclient.getConnectionManager().shutdown();
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (listener != null) {
			if (successful) {
				// Global.current_request is set only on success; the false branch leaves whatever
				// value was there before.
				Global.current_request = "CheckOrder";
				listener.onTaskExecuted(true);
			} else {
				listener.onTaskExecuted(false);
			}
		}
		super.onPostExecute(result);
	}

}
