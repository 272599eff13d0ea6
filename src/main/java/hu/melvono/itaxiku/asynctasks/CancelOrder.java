/*
 * Cancels the order whose id is stored under "order_id" in the "iTaxiku" preferences by posting
 * that id to API_CANCEL_ORDER on a background thread, then reports the outcome on the UI thread.
 * doInBackground keeps the first reply line in the line field, and onPostExecute treats exactly
 * "1" as success. Only on success does it remove the stored id. In both outcomes it clears
 * "userOnTravel", shows a toast and sets Global.current_request before calling the listener, so
 * the listener can already read which request finished.
 */
package hu.melvono.itaxiku.asynctasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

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

public class CancelOrder extends AsyncTask<String, Void, Void> {

	private SharedPreferences preferences;
	private Context c;
	private SharedPreferences.Editor editor;
	private OnTaskExecutedListener listener;
	private SpecLogger logger = new SpecLogger("SendOrderAsync");
	/**
	 * First line of the server reply, written by doInBackground and read by onPostExecute; it
	 * stays null if the request throws an IOException, which sends onPostExecute to the failure
	 * branch.
	 */
	private String line;

	public CancelOrder(Context c, OnTaskExecutedListener listener) {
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
		HttpPost httppost = new HttpPost(Global.API_CANCEL_ORDER);
		logger.showLog("Cancelling Order Session Started.");

		try {
			// Pairs.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			// The id is read with a null default, so a missing "order_id" is sent as a pair whose
			// value is null.
			nameValuePairs.add(new BasicNameValuePair("order_id", preferences
			        .getString("order_id", null)));

			logger.showLog("OrderID: "
			        + preferences.getString("order_id", null)
			        + " - Cancelling in progress...");

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			BufferedReader rd = new BufferedReader(new InputStreamReader(
			        response.getEntity().getContent()));

			// Only the first line of the body is read and it is compared as a whole string, so "1"
			// succeeds while "1 " or "true" do not.
			line = rd.readLine();
			logger.showLog("Result: " + line);

		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached whether or not an IOException was caught, so the client's connections are
		// released after a network failure too.
		httpclient.getConnectionManager().shutdown();

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		PreferencesUtil.savePrefBool(c, "userOnTravel", false);
		if ("1".equals(line)) {
			Toast.makeText(c, "Sikeresen lemondta a rendelését!",
			        Toast.LENGTH_SHORT).show();
			// The stored id is removed only here, so after a failed cancel it is still stored for
			// a later request.
			editor.remove("order_id");
			editor.commit();
			Global.current_request = "CancelOrder";
			listener.onTaskExecuted(true);
		} else {
			Toast.makeText(c, "Sikertelen Rendelés Lemondás.",
			        Toast.LENGTH_SHORT).show();
			Global.current_request = "CancelOrder";
			listener.onTaskExecuted(false);
		}
		super.onPostExecute(result);
	}

}
