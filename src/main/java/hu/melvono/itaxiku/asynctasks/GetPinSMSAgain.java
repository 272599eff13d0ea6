/*
 * Takes no arguments and sends only the stored userId. It keeps the first reply line and shows one
 * short toast on the main thread: the success text for exactly "1", and the failure text for
 * anything else, a timeout or an I/O error. There is no listener, so the caller never learns the
 * outcome.
 */
package hu.melvono.itaxiku.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import hu.melvono.itaxiku.R;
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
 * Asks for a new activation PIN by SMS for the stored userId and tells the user whether it went.
 */
public class GetPinSMSAgain extends AsyncTask<Void, Void, Void> {

	/**
	 * Read on the worker thread for the preferences and on the main thread for the toasts.
	 */
	private Context c;
	private SpecLogger logger = new SpecLogger("GetPinSMSAgain");
	private String line;

	public GetPinSMSAgain(Context c) {
		this.c = c;
	}

	@Override
	protected Void doInBackground(Void... params) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParameters = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, Global.HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, Global.HTTP_TIMEOUT);
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);
		HttpPost httppost = new HttpPost(Global.API_SEND_SMS_AGAIN);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			// The userId is read when the task runs.
			nameValuePairs.add(new BasicNameValuePair("user_id", c.getSharedPreferences("iTaxiku", Context.MODE_PRIVATE).getString("userId", null)));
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
		// A request that threw leaves line null, which gives the failure toast.
		if ("1".equals(line))
			Toast.makeText(c, R.string.successful_sms_send, Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(c, R.string.unsuccessful_sms_send, Toast.LENGTH_SHORT).show();
	}
}
