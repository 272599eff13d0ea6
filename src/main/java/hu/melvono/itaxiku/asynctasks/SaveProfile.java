/*
 * Sends profile changes for the stored userId and copies accepted email or password changes into
 * the preferences. Four positional strings, name, email, phone and password, are each posted only
 * when non-empty. The password is sent as Util.md5 of the input. Only a first reply line of 1
 * makes onPostExecute write the new email and password hash into the iTaxiku preferences. These
 * are the same keys GetProfile sends, so the stored credentials match what the server accepted.
 */
package hu.melvono.itaxiku.asynctasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import hu.melvono.itaxiku.util.Global;
import hu.melvono.itaxiku.util.SpecLogger;
import hu.melvono.itaxiku.util.Util;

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

public class SaveProfile extends AsyncTask<String, Void, Void>{

	private Context c;
	private SharedPreferences.Editor editor;
	private SharedPreferences preferences;
	private SpecLogger logger = new SpecLogger("SendOrderAsync");
	private String line;	
	/**
	 * These flags and values carry what was sent from the background thread to onPostExecute.
	 */
	boolean changedpass = false;
	String newPassHash = "";
	boolean changedemail = false;
	String newEmail = "";
	
	public SaveProfile(Context c) {
		this.c = c;
		preferences = c.getSharedPreferences("iTaxiku", Context.MODE_PRIVATE);
		editor = preferences.edit();
	}

	@Override
	protected Void doInBackground(String... params) {
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParameters = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, Global.HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, Global.HTTP_TIMEOUT);
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);			
		
		HttpPost httppost = new HttpPost(Global.API_SAVE_PROFILE);
		
		logger.showLog("Change Profile Post Session: "+Global.API_SAVE_PROFILE);
			try {
			    // Add your data
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			    
			    
			    // The id is always sent; a missing userId is sent as an empty string.
			    nameValuePairs.add(new BasicNameValuePair("id", preferences.getString("userId", "")));	    
			    
			    logger.showLog("User: "+preferences.getString("userId", "")+" profile saving is progress...");
			    // execute needs all four params in this order, and "" leaves a field out. For
			    // example, execute(name, "", "", "") sends only id and name.
			    if(!params[0].equals("")){
				    nameValuePairs.add(new BasicNameValuePair("name", (params[0])));
			    }
			    if(!params[1].equals("")){
				    nameValuePairs.add(new BasicNameValuePair("email", (params[1])));
				    
				    changedemail = true;
				    newEmail = params[1];
				    logger.showLog("changed email. "+newEmail);
			    }
			    if(!params[2].equals("")){
				    nameValuePairs.add(new BasicNameValuePair("phone", (params[2])));
			    }
			    if(!params[3].equals("")){
				    // md5 is run twice on the same input, so the hash sent and the hash stored
				    // later are equal.
				    nameValuePairs.add(new BasicNameValuePair("pass", (Util.md5(params[3]))));
				    changedpass = true;
				    newPassHash = Util.md5(params[3]);
			    }
			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			    // Execute HTTP Post Request
			    HttpResponse response = httpclient.execute(httppost);
				BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			
				// Only the first line is kept; onPostExecute compares it with "1".
				line = rd.readLine();
				logger.showLog("Result: "+line);
			
			} catch (IOException e) {
				e.printStackTrace();
			}
			httpclient.getConnectionManager().shutdown();
		return null;
	}
	
	
	@Override
	protected void onPostExecute(Void result) {
		
		// A failed save leaves the preferences untouched, even when the changed flags were set.
		if("1".equals(line)){
			Toast.makeText(c, "Az adatok mentése sikeres!", Toast.LENGTH_SHORT).show();
			
			if(changedpass){
				// The preferences keep the hash, not the plain password, and GetProfile later
				// sends this stored value as pass.
				editor.putString("pass", newPassHash);
				editor.commit();
			}
			if(changedemail){
				logger.showLog("editor save:");
				editor.putString("email", newEmail);
				editor.commit();
				logger.showLog(preferences.getString("email", "miez"));
			}
		}else{
			Toast.makeText(c, "Sikertelen mentés", Toast.LENGTH_SHORT).show();
		}
		super.onPostExecute(result);
	}
}
