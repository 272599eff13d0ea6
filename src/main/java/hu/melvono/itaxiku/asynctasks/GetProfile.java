/*
 * Fetches the signed-in user's profile and loads it into the static User fields. The credentials
 * come from the iTaxiku shared preferences under email and pass and are posted as form fields to
 * Global.API_GET_PROFILE. The first line of the response is parsed as JSON holding a profil
 * object. The success flag set on the background thread is passed to the listener in
 * onPostExecute, so the listener must not be null.
 */
package hu.melvono.itaxiku.asynctasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import hu.melvono.itaxiku.models.User;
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
import org.json.JSONException;
import org.json.JSONObject;

public class GetProfile extends AsyncTask<String, Void, Void>{

	private OnTaskExecutedListener listener;
	/**
	 * Read from the "iTaxiku" preference file; a missing email or pass key yields null, and that
	 * null is sent as the field value.
	 */
	private SharedPreferences preferences;
	private String line;
	private SpecLogger logger = new SpecLogger("GetProfile");
	private boolean success;
	
	public GetProfile(Context c, OnTaskExecutedListener listener){
		this.listener = listener;
		preferences = c.getSharedPreferences("iTaxiku", Context.MODE_PRIVATE);
	}
	
	@Override
	protected Void doInBackground(String... params) {
		
		String email = preferences.getString("email", null);
		String pass = preferences.getString("pass", null);		
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParameters = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, Global.HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, Global.HTTP_TIMEOUT);
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);		
		HttpPost httppost = new HttpPost(Global.API_GET_PROFILE);
		
		logger.showLog("Get Profile Session: "+Global.API_GET_PROFILE);
		// The password is masked in the log; only the email is written out.
		logger.showLog(Global.API_GET_PROFILE+"?email="+email+"&pass =***");
			try {
			    // Add your data
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			    nameValuePairs.add(new BasicNameValuePair("email", email));
			    nameValuePairs.add(new BasicNameValuePair("pass", pass));
			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			    // Execute HTTP Post Request
			    HttpResponse response = httpclient.execute(httppost);
				BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			
				// Only the first line is read, so the whole JSON reply must arrive on one line, or
				// parsing fails.
				line = rd.readLine();
				logger.showLog("Result: "+line);
				// A reply that contains the text false anywhere, even inside a profile value,
				// counts as failure; null means the body was empty.
				if(line == null || line.contains("false")){
					success = false;
				}
				else{
					JSONObject json = new JSONObject(line.toString());
					
					JSONObject profil = json.getJSONObject("profil");
					
					
					// Fields are set one by one. If a later key is missing, JSONException stops
					// the sequence and User holds a mix of new and earlier values.
					User.setId(profil.getString("id"));
					User.setName(profil.getString("name"));
					User.setEmail(profil.getString("email"));
					User.setPass(profil.getString("password"));
					User.setRegdate(profil.getString("reg_date"));
					User.setPhonenumber(profil.getString("phone"));
					
					success = true;
				}
			
			} catch (IOException e) {
				// An IOException leaves success unchanged, which is false for a fresh task.
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
				success = false;
			}
			httpclient.getConnectionManager().shutdown();
		return null;
	}
	
	
	@Override
	protected void onPostExecute(Void result) {
		
		if(success){
			// The listener is called without a null check on both branches.
			listener.onTaskExecuted(true);
		}
		else{
			listener.onTaskExecuted(false);
		}		
		super.onPostExecute(result);
	}

}
