/*
 * Sends a rating and a comment for the current order, and clears that order locally when the
 * server accepts it. The order_id from the iTaxiku preferences, plus params[0] as rate and
 * params[1] as desc, are posted to Global.API_RATE_ORDER in ISO-8859-2, and the first reply line
 * is kept. onPostExecute treats exactly 1 as success: it shows a toast, removes order_id and
 * reports true. Anything else reports false, including a network failure that leaves the line
 * null.
 */
package hu.melvono.itaxiku.asynctasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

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

public class RateOrder extends AsyncTask<String, Void, Void> {

	private Context c;
	private SharedPreferences.Editor editor;
	private SharedPreferences preferences;
	private SpecLogger logger = new SpecLogger("RateTravel");
	private String line;
	private OnTaskExecutedListener listener;

	public RateOrder(Context c, OnTaskExecutedListener listener) {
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

		HttpPost httppost = new HttpPost(Global.API_RATE_ORDER);
		logger.showLog("RateTravel Session Started.");
		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					1);

			nameValuePairs.add(new BasicNameValuePair("order_id", preferences
					.getString("order_id", null)));
			// Callers must pass two strings: rate first, then the description.
			nameValuePairs.add(new BasicNameValuePair("rate", params[0]));
			nameValuePairs.add(new BasicNameValuePair("desc", params[1]));

			// ISO-8859-2 covers Central European accented letters, so a description with such
			// characters is encoded in that charset instead of the entity's default.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "ISO-8859-2"));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));

			// Only the first line counts, so a reply of "1" followed by more lines is still a
			// success.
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

		// Putting the constant first makes a null line from a failed request fall into the else
		// branch instead of throwing.
		if ("1".equals(line)) {
			Toast.makeText(c, "Sikeresen elküldte a véleményét!",
					Toast.LENGTH_SHORT).show();
			// After this, tasks that read order_id, such as GetTaxiDistance, send null until a new
			// order id is stored.
			editor.remove("order_id");
			editor.commit();

			listener.onTaskExecuted(true);

		} else {
			Toast.makeText(c, "Véleménye küldésekor hiba történt!",
					Toast.LENGTH_SHORT).show();

			listener.onTaskExecuted(false);// minden false lett
		}
		super.onPostExecute(result);
	}
}
