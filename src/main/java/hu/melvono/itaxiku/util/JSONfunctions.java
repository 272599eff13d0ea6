/*
 * Performs a blocking GET, so it must run off the main thread. The body is read as UTF-8 and
 * trimmed, and its first character decides between array and object.
 */
package hu.melvono.itaxiku.util;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Fetches a JSON answer. A bare array is put under the given key, so callers always read
 * json.getJSONArray(key); a failed request or an answer that is not JSON gives an empty object.
 */
public class JSONfunctions {

	private SpecLogger logger = new SpecLogger("JSONfunctions");

	public JSONObject getJSONFromUrl(String url, String key) {
		HttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), Global.HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(client.getParams(), Global.HTTP_TIMEOUT);
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			String body = EntityUtils.toString(response.getEntity(), "UTF-8").trim();
			// Trimming first means a leading newline before "[" still counts as an array. For
			// example, [1,2] with key "items" gives {"items":[1,2]}.
			if (body.startsWith("["))
				return new JSONObject().put(key, new JSONArray(body));
			// Anything that is not an array is parsed as an object; text that is neither lands in
			// the JSONException branch.
			return new JSONObject(body);
		} catch (IOException e) {
			logger.showLog("Request failed: " + e);
		} catch (JSONException e) {
			logger.showLog("Not JSON: " + e);
		} finally {
			// Runs on every path, including the early returns, so each call shuts down its own
			// client.
			client.getConnectionManager().shutdown();
		}
		return new JSONObject();
	}
}
