/*
 * Turns a coordinate pair into an address string and puts it in a search box. doInBackground picks
 * the coordinates: the two strings passed to execute, or Global.mypos when the first string is
 * empty. It posts them as the form fields lat and lng to Global.API_GET_ADDRESS_BY_LOC and keeps
 * the address field of the JSON reply. onPostExecute then runs on the UI thread and copies a
 * non-empty address into Global.address, the EditText and Global.lat/lng. So the request's
 * coordinates become the global selection only when an address comes back.
 */
package hu.melvono.itaxiku.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.EditText;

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
import org.json.JSONException;
import org.json.JSONObject;

public class GetAddressByLocation  extends AsyncTask<String, Void, Void>{

	private Context c;
	private SpecLogger logger = new SpecLogger("GetAddressByLocation");
	/**
	 * Gathers every line of the response body during one run; AsyncTask allows only one execute
	 * per instance, so it is never shared between requests.
	 */
	private StringBuilder result;
	private JSONObject json;
	/**
	 * address stays null when the request or parsing fails, and onPostExecute treats that as the
	 * failure signal.
	 */
	private String line, address,lat,lng;
	private EditText searchbox;
	
	public GetAddressByLocation(Context c, EditText e) {
		this.c = c;
		result = new StringBuilder();
		this.searchbox = e;
	}

	@Override
	protected void onPreExecute() {
		logger.showLog("GetAddressByLocation AsyncTask Started");
		super.onPreExecute();
	}
	
	@Override
	protected Void doInBackground(String... params) {
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParameters = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, Global.HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, Global.HTTP_TIMEOUT);
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);
		
		HttpPost httppost = new HttpPost(Global.API_GET_ADDRESS_BY_LOC);
			try {
			    // Add your data
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			    // Reset first so that unmatched branches leave both null. For example,
			    // execute("47.5", "") takes neither branch and sends lat and lng as null.
			    lat=null;
			    lng=null;
			  
			    // params[0] and params[1] are read by index, so callers must pass at least two
			    // strings; execute("", "") falls back to the device position.
			    if(!"".equals(params[0])){
			    	if(!"".equals(params[1])){
			    		lat=params[0];
			    		lng=params[1];
				    	logger.showLog("Provided locations from click: "+lat+" | "+lng);
			    	}
			    }else{
			    	// When Global.mypos is null and no coordinates were given, the request still
			    	// goes out with null lat and lng.
			    	if(Global.mypos!=null){
			    	logger.showLog("Not provided locations from map click, so global should be used.");
			    	logger.showLog("Global.lat: "+Global.mypos.getLatitude()+" | Global.lng: "+Global.mypos.getLongitude());
			    	lat=String.valueOf(Global.mypos.getLatitude());
			    	lng=String.valueOf(Global.mypos.getLongitude());
			    	}
			    }
			    logger.showLog("lat: "+lat+" lng: "+lng);
			    nameValuePairs.add(new BasicNameValuePair("lat", (lat)));
			    nameValuePairs.add(new BasicNameValuePair("lng", (lng)));
			    
			    
			    
			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			    // Execute HTTP Post Request
			    HttpResponse response = httpclient.execute(httppost);
				BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				
				while ((line = rd.readLine()) != null) {
					result.append(line);
				}
				// The whole body must be one JSON object; get() throws JSONException when the
				// address key is missing, which leaves address null.
				json = new JSONObject(result.toString());
				address = json.get("address").toString();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Releases the client's connections after the body has been read or an exception has
			// been caught.
			httpclient.getConnectionManager().shutdown();
		return null;
	}
	
	
	@Override
	protected void onPostExecute(Void result) {
		logger.showLog("Returning address: "+address);
		// A missing or empty address leaves the search box, Global.address and the global lat/lng
		// as they were.
		if(address!=null){
			
			if(address.length()!=0){
				Global.address=address;
				searchbox.setText(Global.address);
				Global.lat=lat;
				Global.lng=lng;
			}
		}
		super.onPostExecute(result);
	}
}
