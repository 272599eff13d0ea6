/*
 * Runs one form POST on a worker thread and reports the result on the main thread. doInBackground
 * keeps the reply's first line in a field, and onPostExecute, which always runs after it, turns
 * that field into the listener's boolean. A timeout or I/O error leaves the field null, so the
 * listener then hears false.
 */
package hu.melvono.itaxiku.asynctasks;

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

/**
 * Sends the PIN from the SMS (the execute parameter) with the stored userId. The listener hears
 * true unless the answer is missing or "0".
 */
public class ActivatePin extends AsyncTask<String, Void, Void> {

	private SharedPreferences preferences;
	private OnTaskExecutedListener listener;
	private SpecLogger logger = new SpecLogger("ActivatePin");
	/**
	 * Written on the worker thread and read in onPostExecute. It is null when the request threw or
	 * the body was empty.
	 */
	private String line;

	public ActivatePin(SharedPreferences preferences, OnTaskExecutedListener listener) {
		this.preferences = preferences;
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... params) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParameters = httpclient.getParams();
		// Both limits are Global.HTTP_TIMEOUT milliseconds, so a silent server ends with an
		// IOException instead of stalling the task.
		HttpConnectionParams.setConnectionTimeout(httpParameters, Global.HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, Global.HTTP_TIMEOUT);
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);
		HttpPost httppost = new HttpPost(Global.API_PIN_ACTIVATION);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			// Expects exactly one execute argument, the PIN.
			nameValuePairs.add(new BasicNameValuePair("pincode", params[0]));
			nameValuePairs.add(new BasicNameValuePair("user_id", preferences.getString("userId", null)));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			// Only the first line is read. readLine gives null for an empty body, and null counts
			// as failure.
			line = rd.readLine();
			logger.showLog("Result: " + line);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached after a success and after a caught IOException, so the connections are released
		// on both paths.
		httpclient.getConnectionManager().shutdown();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		listener.onTaskExecuted(line != null && !line.equals("0"));
	}
}
