/*
 * Asks the server how far the taxi is for the current order. The order_id stored in the iTaxiku
 * preferences is posted to Global.API_GET_TAXI_DISTANCE. A body of exactly 0 means no distance;
 * any other body is parsed as JSON, and the meters string of its distance object goes into
 * Global.distance. doInBackground always returns false, so onPostExecute decides by the okay
 * field. On success it sets Global.current_request before notifying the listener.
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
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTaxiDistance extends AsyncTask<String, Void, Boolean> {

	private SharedPreferences preferences;
	private SpecLogger logger = new SpecLogger("GetTaxiDistance");
	private StringBuilder result;
	private JSONObject json, result_json;
	private String line;
	private OnTaskExecutedListener listener;
	/**
	 * The only outcome signal onPostExecute reads; it stays false on every exception path.
	 */
	private boolean okay = false;

	public GetTaxiDistance(Context c, OnTaskExecutedListener listener) {
		preferences = c.getSharedPreferences("iTaxiku", Context.MODE_PRIVATE);
		result = new StringBuilder();
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		logger.showLog("GetTaxiDistance AsyncTask Started");
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... params) {

		HttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParameters = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, Global.HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, Global.HTTP_TIMEOUT);
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);

		HttpPost httppost = new HttpPost(Global.API_GET_TAXI_DISTANCE);
		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					1);
			// getString uses null as the default, so a missing order_id is sent as a null value.
			nameValuePairs.add(new BasicNameValuePair("order_id", preferences
					.getString("order_id", null)));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));

			// readLine drops line endings, so a reply of "0\n" joins to "0" and still matches the
			// check below.
			while ((line = rd.readLine()) != null) {
				result.append(line);
			}

			logger.showLog(result.toString());

			// The check is on the whole joined body: "0" means no distance, and anything else must
			// be valid JSON with a distance object.
			if (result.toString().equals("0")) {
				okay = false;
			} else {

				json = new JSONObject(result.toString());
				result_json = json.getJSONObject("distance");
				logger.showLog(result_json.toString());
				// meters is kept as the server's string, with no numeric parsing; a missing key
				// throws JSONException and okay stays false.
				Global.distance = result_json.getString("meters");
				logger.showLog("distance: " + Global.distance);
				okay = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		httpclient.getConnectionManager().shutdown();
		return false;
	}

	@Override
	protected void onPostExecute(Boolean b) {
		if (okay) {
			if (listener != null) {
				logger.showLog("Listener is not null");
				// Set before the callback, so the listener already sees this value inside
				// onTaskExecuted.
				Global.current_request = "GetTaxiDistance";
				listener.onTaskExecuted(true);
			} else {
				logger.showLog("Listener is null");
			}
		} else {
			// Unlike the success branch, this call has no null check on the listener.
			listener.onTaskExecuted(false);// minden false lesz. :)
		}
		super.onPostExecute(b);
	}
}
