/*
 * Sends the order id passed to execute, together with the userId from the "iTaxiku" preferences,
 * and keeps the reply's first line. onPostExecute then calls the listener on the main thread. A
 * timeout, an I/O error, "0" or any other text all report false.
 */
package hu.melvono.itaxiku.asynctasks;

import android.content.Context;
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
 * Deletes the order given as the execute parameter from the user's list on the server. The
 * listener hears true when the answer is "1".
 */
public class DeleteOrder extends AsyncTask<String, Void, Void> {

	/**
	 * Used on the worker thread to read the preferences when the request is built.
	 */
	private Context c;
	private OnTaskExecutedListener listener;
	private SpecLogger logger = new SpecLogger("DeleteOrder");
	private String line;

	public DeleteOrder(Context c, OnTaskExecutedListener listener) {
		this.c = c;
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... params) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParameters = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, Global.HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, Global.HTTP_TIMEOUT);
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);
		HttpPost httppost = new HttpPost(Global.API_DELETE_ORDER);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			// Expects exactly one execute argument, the order id.
			nameValuePairs.add(new BasicNameValuePair("order_id", params[0]));
			nameValuePairs.add(new BasicNameValuePair("user_id", c.getSharedPreferences("iTaxiku", Context.MODE_PRIVATE).getString("userId", null)));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			// Only this first line decides the outcome; the rest of the body is not read.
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
		// With the constant first, a null line compares false without a NullPointerException.
		listener.onTaskExecuted("1".equals(line));
	}
}
