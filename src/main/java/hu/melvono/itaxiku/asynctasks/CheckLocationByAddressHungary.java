/*
 * Runs the same address lookup against API_CHECK_LOCATION_HUNGARY, passing a city with the address
 * and sending no position fields. The address and city go in the query string, and the address
 * alone is sent again as the form field "address_temp". The JSON reply
 * {"result":{"count":…,"addresses":[…]}} fills Global.count and Global.addresses_array. The okay
 * field, not doInBackground's return value, chooses the toast in onPostExecute and the true or
 * false passed to the listener when one is set.
 */
package hu.melvono.itaxiku.asynctasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import hu.melvono.itaxiku.R;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckLocationByAddressHungary extends AsyncTask<String, Void, Boolean> {

	private JSONObject result_json, json;
	private SpecLogger logger = new SpecLogger("CheckLocationByAddress");
	private Context c;
	private StringBuilder result;
	private boolean okay = false;
	private JSONArray addresses_json;
	private String line;
	private OnTaskExecutedListener listener;

	public CheckLocationByAddressHungary(Context c, OnTaskExecutedListener listener) {
		this.c = c;
		result = new StringBuilder();
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		logger.showLog("GetLocationByAddress AsyncTask Started");
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... params) {

		HttpClient client = new DefaultHttpClient();
		HttpParams httpParameters = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, Global.HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, Global.HTTP_TIMEOUT);
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);
		// params[0] is the address and params[1] the city, so both must be given. Both are
		// escaped.
		HttpPost post = new HttpPost(Global.API_CHECK_LOCATION_HUNGARY + "?address="
		        + Uri.encode(params[0]) + "&city=" + Uri.encode(params[1]));
		// In the log only the city's spaces become %20 and the address is printed raw, so the
		// logged URL can differ from the one sent.
		logger.showLog(Global.API_CHECK_LOCATION_HUNGARY + "?address=" + params[0] + "&city=" + params[1].replace(" ", "%20"));

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("address_temp", params[0]));
			// Only the address goes into the body, encoded as ISO-8859-2; the city travels only in
			// the query string.
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "ISO-8859-2"));

			// Execute HTTP Post Request
			HttpResponse response = client.execute(post);
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity()
			        .getContent()));

			// The body lines are joined with no separator before JSON parsing.
			while ((line = rd.readLine()) != null) {
				result.append(line);
			}
			logger.showLog(result.toString());
			json = new JSONObject(result.toString());
			result_json = json.getJSONObject("result");
			// The count is stored before the zero check, so a zero-match reply changes
			// Global.count but keeps the previous Global.addresses_array.
			Global.count = result_json.getString("count");
			if (Global.count.equals("0")) {
				okay = false;
			} else {
				addresses_json = result_json.getJSONArray("addresses");
				// The array is sized from the addresses list, not from count, so count "5" with
				// three addresses gives an array of length 3.
				Global.addresses_array = new String[addresses_json.length()];

				for (int i = 0; i < addresses_json.length(); i++) {
					Global.addresses_array[i] = addresses_json.getString(i);
				}

				for (int i = 0; i < Global.addresses_array.length; i++) {
					logger.showLog("Returned address: " + Global.addresses_array[i]);
				}

				// A JSONException while copying leaves okay false, yet Global.addresses_array may
				// already be replaced by a partly filled array.
				okay = true;
			}

		} catch (IOException e) {
			e.printStackTrace();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		client.getConnectionManager().shutdown();

		return false;
	}

	@Override
	protected void onPostExecute(Boolean b) {
		if (okay) {

			// The success toast appends the raw count string to the resource text.
			Toast.makeText(c, c.getResources().getString(R.string.toast_successful_address_query)
			        + Global.count, Toast.LENGTH_SHORT).show();

			if (listener != null) {
				logger.showLog("Listener is not null");
				listener.onTaskExecuted(true);
			} else {
				logger.showLog("Listener is null");
			}
		} else {
			Toast.makeText(c,
			        c.getResources().getString(R.string.toast_error_during_query_of_address),
			        Toast.LENGTH_SHORT).show();

			// With no listener set, a failure only shows the toast.
			if (listener != null) {
				listener.onTaskExecuted(false);
			}
		}
		super.onPostExecute(b);
	}

}
