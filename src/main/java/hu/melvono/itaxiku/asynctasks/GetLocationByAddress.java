/*
 * Turns a free-text address into coordinates kept in globals. doInBackground puts the URL-encoded
 * address in the query string of a POST with an empty form body. It expects JSON with a cordinate
 * object holding lat and lng, and on success sets Global.latlng, Global.lat and Global.lng.
 * onPostExecute reads the okay field rather than the returned Boolean and shows a success or
 * failure toast. On success it notifies the listener and saves the input as Global.address.
 */
package hu.melvono.itaxiku.asynctasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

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
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLocationByAddress extends AsyncTask<String, Void, Boolean> {

	private Context c;
	private SpecLogger logger = new SpecLogger("GetLocationByAddress");
	private StringBuilder result;
	private JSONObject json, coordinate;
	private String line, input;
	/**
	 * Set true only on the one path where both coordinates were parsed; exceptions and missing
	 * coordinates leave it false.
	 */
	private boolean okay = false;
	private OnTaskExecutedListener listener;

	public GetLocationByAddress(Context c, OnTaskExecutedListener listener) {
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

		input = params[0];
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParameters = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, Global.HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, Global.HTTP_TIMEOUT);
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);
		// Uri.encode percent-encodes the address, so spaces become %20 and the text stays one
		// query value; the log line below prints the raw input instead.
		HttpPost httppost = new HttpPost(Global.API_GET_LOCATION_BYADD
				+ "?address=" + Uri.encode(input));
		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

			logger.showLog("input: " + input);
			logger.showLog("GETcall: " + Global.API_GET_LOCATION_BYADD
					+ "?address=" + input);

			// nameValuePairs is never filled, so the POST body is empty and the address travels
			// only in the URL.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));

			while ((line = rd.readLine()) != null) {
				result.append(line);
			}
			logger.showLog(result.toString());
			json = new JSONObject(result.toString());
			// getJSONObject throws JSONException when the key is absent or not an object; the
			// catch below turns that into a false result.
			coordinate = json.getJSONObject("cordinate");
			if (coordinate.length() != 0) {
				// getString returns the text "null" for a JSON null, so explicit nulls are
				// rejected here before Double.valueOf could throw NumberFormatException, which no
				// catch below handles.
				if (!coordinate.getString("lat").equals("null")
						&& !coordinate.getString("lng").equals("null")) {
					// Example: {"cordinate":{"lat":"47.49","lng":"19.04"}} sets Global.latlng to
					// (47.49, 19.04) and keeps the original strings in Global.lat and Global.lng.
					Global.latlng = new LatLng(Double.valueOf(coordinate
							.getString("lat")), Double.valueOf(coordinate
							.getString("lng")));
					Global.lat = coordinate.getString("lat");
					Global.lng = coordinate.getString("lng");
					logger.showLog("LatLng is initalized with real data");
					okay = true;
					return true;
				} else {
					okay = false;
					return false;
				}
			} else {
				logger.showLog("Coordinate is null..");

			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// finally also runs on the early return true and return false paths, so the
			// connections are shut down in every outcome.
			httpclient.getConnectionManager().shutdown();
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean b) {
		if (okay) {
			Toast.makeText(c, "Sikerült a cím koordináták lekérése...",
					Toast.LENGTH_SHORT).show();
			// Global.address changes only when a listener is present, and only after
			// onTaskExecuted returns, so the callback still sees the previous address.
			if (listener != null) {
				logger.showLog("Listener is not null");
				listener.onTaskExecuted(true);
				// renew the global address
				Global.address = input;
			} else {
				logger.showLog("Listener is null");
			}
		} else {
			Toast.makeText(c, "Hiba a koordináták lekérésénél....",
					Toast.LENGTH_SHORT).show();
		}

		super.onPostExecute(b);
	}
}
