/*
 * Looks up an address on the server and parses a JSON reply shaped
 * {"result":{"count":…,"addresses":[…]}}. The address goes in the query string and again as a form
 * field, together with the current position. Matches are copied into the shared Global.count and
 * Global.addresses_array, where other code can read them once the listener fires. The outcome
 * travels in the okay field, not in the Boolean that doInBackground returns. onPostExecute uses
 * okay to choose between a success toast showing the count and an error toast, then passes true or
 * false to the listener if one is set.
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

public class CheckLocationByAddress extends AsyncTask<String, Void, Boolean> {

	private JSONObject result_json, json;
	private SpecLogger logger = new SpecLogger("CheckLocationByAddress");
	private Context c;
	/**
	 * Collects the whole reply body; it is created once in the constructor, which fits AsyncTask
	 * allowing each instance to execute only once.
	 */
	private StringBuilder result;
	/**
	 * Becomes true only after a non-zero count and a fully copied address array; any IOException
	 * or JSONException leaves it false.
	 */
	private boolean okay = false;
	private JSONArray addresses_json;
	private String line;
	private OnTaskExecutedListener listener;

	public CheckLocationByAddress(Context c, OnTaskExecutedListener listener) {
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
		// The address is escaped in the query string. The same address is also sent form-encoded
		// as address_temp in the body.
		HttpPost post = new HttpPost(Global.API_CHECK_LOCATION + "?address="
		        + Uri.encode(params[0]));
		// The log shows the raw address, not the escaped form actually sent.
		logger.showLog(Global.API_CHECK_LOCATION + "?address=" + params[0]);

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs
			        .add(new BasicNameValuePair("address_temp", params[0]));
			// The latitude and longitude of Global.mypos go out as mylat and mylng, empty while
			// there is no position fix.
			nameValuePairs.add(new BasicNameValuePair("mylat", Global.mypos == null ? "" : String
			        .valueOf(Global.mypos.getLatitude())));
			nameValuePairs.add(new BasicNameValuePair("mylng", Global.mypos == null ? "" : String
			        .valueOf(Global.mypos.getLongitude())));
			// The form fields are encoded in ISO-8859-2, while the query-string copy uses
			// Uri.encode's UTF-8 percent-escaping.
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "ISO-8859-2"));

			// Execute HTTP Post Request
			HttpResponse response = client.execute(post);
			BufferedReader rd = new BufferedReader(new InputStreamReader(
			        response.getEntity().getContent()));

			// Lines are joined with no separator, which does not affect JSON parsing.
			while ((line = rd.readLine()) != null) {
				result.append(line);
			}
			logger.showLog(result.toString());
			json = new JSONObject(result.toString());
			result_json = json.getJSONObject("result");
			// Global.count is written before the zero check, so a zero-match reply updates the
			// count but leaves the previous Global.addresses_array in place.
			Global.count = result_json.getString("count");
			// The test compares the string "0"; a count of "3" instead goes on to copy the
			// addresses.
			if (Global.count.equals("0")) {
				okay = false;
			} else {
				addresses_json = result_json.getJSONArray("addresses");
				// For example, the reply {"result":{"count":"2","addresses":["A","B"]}} gives
				// count "2", an array of length 2 holding "A" and "B", okay true, and a toast of
				// the success text followed by "2".
				Global.addresses_array = new String[addresses_json.length()];

				for (int i = 0; i < addresses_json.length(); i++) {
					Global.addresses_array[i] = addresses_json.getString(i);
				}

				for (int i = 0; i < Global.addresses_array.length; i++) {
					logger.showLog("Returned address: "
					        + Global.addresses_array[i]);
				}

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

			// The toast text is the resource string with the raw count string appended.
			Toast.makeText(
			        c,
			        c.getResources().getString(
			                R.string.toast_successful_address_query)
			                + Global.count, Toast.LENGTH_SHORT).show();

			// The listener may be null, in which case only a log line records the outcome.
			if (listener != null) {
				logger.showLog("Listener is not null");
				listener.onTaskExecuted(true);
			} else {
				logger.showLog("Listener is null");
			}
		} else {
			Toast.makeText(
			        c,
			        c.getResources().getString(
			                R.string.toast_error_during_query_of_address),
			        Toast.LENGTH_SHORT).show();

			if (listener != null) {
				listener.onTaskExecuted(false);
			}
		}
		super.onPostExecute(b);
	}

}
