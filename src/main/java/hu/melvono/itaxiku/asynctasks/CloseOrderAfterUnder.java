/*
 * Posts the order_id from the "iTaxiku" preferences on a worker thread, then removes that key on
 * the main thread. The key goes only when the reply's first line is exactly "1". Any other reply,
 * or a failed request, leaves the id stored so it can be sent again. No caller is told the result.
 */
package hu.melvono.itaxiku.asynctasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import hu.melvono.itaxiku.util.Global;
import hu.melvono.itaxiku.util.SpecLogger;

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
 * Closes the stored order on the server when no taxi took it before the countdown ended, and
 * forgets its id.
 */
public class CloseOrderAfterUnder extends AsyncTask<Void, Void, Void> {

	private SharedPreferences preferences;
	private SpecLogger logger = new SpecLogger("CloseOrderAfterUnder");
	private String line;

	public CloseOrderAfterUnder(Context c) {
		// The same preferences file the other tasks read userId from.
		preferences = c.getSharedPreferences("iTaxiku", Context.MODE_PRIVATE);
	}

	@Override
	protected Void doInBackground(Void... params) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParameters = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, Global.HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, Global.HTTP_TIMEOUT);
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);
		HttpPost httppost = new HttpPost(Global.API_CLOSE_ORDER_UNDER);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			// The id is read when the task runs, not when it is built.
			nameValuePairs.add(new BasicNameValuePair("order_id", preferences.getString("order_id", null)));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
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
		// With the constant first, a null line from a failed request is simply false. commit()
		// writes to disk before it returns.
		if ("1".equals(line))
			preferences.edit().remove("order_id").commit();
	}
}
