/*
 * Sends an airport transfer preorder to the same order endpoint as SendOrder, in the background
 * and without a progress dialog. The type given to the constructor picks which Global fields are
 * sent: "to" reads the airport_to_* values, and any other value reads the airport_from_* values
 * and adds flight and arrival details. The first line of the server's answer is kept in a field.
 * "0" or no answer shows a failure toast. Any other answer is stored as order_id and saved as a
 * local preorder record, OrderDetails.preorder is set, and UnderProgressScreen is shown. Unlike
 * SendOrder, no alarm is set.
 */
package hu.melvono.itaxiku.asynctasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import hu.melvono.itaxiku.R;
import hu.melvono.itaxiku.fragments.UnderProgressScreen;
import hu.melvono.itaxiku.models.DataBaseHelper;
import hu.melvono.itaxiku.models.OrderDetails;
import hu.melvono.itaxiku.util.Global;
import hu.melvono.itaxiku.util.SpecLogger;
import hu.melvono.itaxiku.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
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

public class SendTransferOrder extends AsyncTask<String, Void, Void>{

	private Context c;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	/**
	 * Uses the same log tag as SendOrder, so both tasks write to the same log stream.
	 */
	private SpecLogger logger = new SpecLogger("SendOrderAsync");
	

	private FragmentManager fm;
	private String line;
	/**
	 * Exactly "to" selects the to-airport fields, and anything else selects the from-airport
	 * fields. It must not be null: type.equals would throw outside the IOException catch.
	 */
	private String type; 
	
	public SendTransferOrder(Context c, FragmentManager fm, String type){
		this.c=c;
		this.fm = fm;
		this.type = type;
		preferences = this.c.getSharedPreferences("iTaxiku", Context.MODE_PRIVATE);
		editor = preferences.edit();
	}

	@Override
	protected Void doInBackground(String... params) {
		HttpClient client = new DefaultHttpClient();
		HttpParams httpParameters = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, Global.HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, Global.HTTP_TIMEOUT);
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);
				
		// The same endpoint as ordinary orders; the server can tell these apart by
		// is_airport_order and t_type.
		HttpPost post = new HttpPost(Global.API_SEND_ORDER);
		
		logger.showLog("Send Order Post Session: "+Global.API_SEND_ORDER);
		try{
			
			
			// The capacity of 1 is only the starting size; the list grows to hold every field
			// added below.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			
			if(type.equals("to")){
			//user_id, address, lat, lng, preorder, odate, otime, passanger, 
			nameValuePairs.add(new BasicNameValuePair("user_id", preferences.getString("userId", "")));
			nameValuePairs.add(new BasicNameValuePair("address", Util.stringToBase64(Global.airport_to_address)));
			nameValuePairs.add(new BasicNameValuePair("lat", Global.airport_to_address_lat));
			nameValuePairs.add(new BasicNameValuePair("lng", Global.airport_to_address_lng));
			// Transfers are always sent as preorders, whatever OrderDetails.preorder currently
			// holds.
			nameValuePairs.add(new BasicNameValuePair("preorder", "1"));
			nameValuePairs.add(new BasicNameValuePair("odate", Global.airport_to_order_date));
			nameValuePairs.add(new BasicNameValuePair("otime", Global.airport_to_order_time));
			nameValuePairs.add(new BasicNameValuePair("passanger", Global.airport_to_utasszam));
			
			//Extra requests
			//smoking, aircond, wagon, ring, pay_mode
			nameValuePairs.add(new BasicNameValuePair("smoking", "false"));
			// The extras are fixed values, not read from preferences, and are sent as
			// "true"/"false" text rather than the "1"/"0" that SendOrder sends.
			nameValuePairs.add(new BasicNameValuePair("aircond", "true"));
			nameValuePairs.add(new BasicNameValuePair("wagon", "false"));
			nameValuePairs.add(new BasicNameValuePair("ring", "false"));
			nameValuePairs.add(new BasicNameValuePair("pay_mode", "false"));
			
			//Transfer details
			//t_departures_airport, t_baggage, t_type, is_airport_order
			nameValuePairs.add(new BasicNameValuePair("t_departures_airport", Util.stringToBase64(Global.airport_to_terminal)));
			nameValuePairs.add(new BasicNameValuePair("t_baggage", Global.airport_to_csomagszam));
			nameValuePairs.add(new BasicNameValuePair("t_type", "to"));
			nameValuePairs.add(new BasicNameValuePair("is_airport_order", "1"));
			}
			else{
				//user_id, address, lat, lng, preorder, odate, otime, passanger, 
				nameValuePairs.add(new BasicNameValuePair("user_id", preferences.getString("userId", "")));
				// For a pickup at the airport, the terminal is the pickup address. It is sent
				// twice: here and as t_arrival_airport. The destination goes in
				// t_address_from_airport.
				nameValuePairs.add(new BasicNameValuePair("address", Util.stringToBase64(Global.airport_from_terminal)));
				nameValuePairs.add(new BasicNameValuePair("lat", Global.airport_from_lat));
				nameValuePairs.add(new BasicNameValuePair("lng", Global.airport_from_lng));
				nameValuePairs.add(new BasicNameValuePair("preorder", "1"));
				nameValuePairs.add(new BasicNameValuePair("odate", Global.airport_from_order_date));
				nameValuePairs.add(new BasicNameValuePair("otime", Global.airport_from_order_time));
				nameValuePairs.add(new BasicNameValuePair("passanger", Global.airport_from_passager_num));
				
				//Extra requests
				//smoking, aircond, wagon, ring, pay_mode
				nameValuePairs.add(new BasicNameValuePair("smoking", "false"));
				nameValuePairs.add(new BasicNameValuePair("aircond", "true"));
				nameValuePairs.add(new BasicNameValuePair("wagon", "false"));
				nameValuePairs.add(new BasicNameValuePair("ring", "false"));
				nameValuePairs.add(new BasicNameValuePair("pay_mode", "false"));
				
				//Transfer details
				//t_address_from_airport, t_arrival_datetime, t_aircraft_number, t_arrival_airport, t_departures_airport, t_baggage, t_table_text, t_type, is_airport_order
				nameValuePairs.add(new BasicNameValuePair("t_address_from_airport", Util.stringToBase64(Global.airport_from_target_address)));
				nameValuePairs.add(new BasicNameValuePair("t_arrival_datetime", Global.airport_from_arrived_datetime));
				nameValuePairs.add(new BasicNameValuePair("t_aircraft_number", Global.airport_from_flightnumber));
				nameValuePairs.add(new BasicNameValuePair("t_arrival_airport", Util.stringToBase64(Global.airport_from_terminal)));
				// In this branch t_departures_airport holds the city or country the flight comes
				// from, not a terminal.
				nameValuePairs.add(new BasicNameValuePair("t_departures_airport",Util.stringToBase64(Global.airport_from_city_or_country)));
				nameValuePairs.add(new BasicNameValuePair("t_baggage", Global.airport_from_baggage_num));
				// Unlike the address fields, the table text is sent without the Base64 step.
				nameValuePairs.add(new BasicNameValuePair("t_table_text", Global.airport_from_table_text));
				nameValuePairs.add(new BasicNameValuePair("t_type", "from"));
				nameValuePairs.add(new BasicNameValuePair("is_airport_order", "1"));
			}
			
			// The form is URL-encoded with the ISO-8859-2 charset, as in SendOrder.
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs,"ISO-8859-2"));
			HttpResponse response = client.execute(post);
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			// Only the first line of the body is read; it carries either "0" or the new order id.
			line = rd.readLine();
			logger.showLog("Result: "+line);
			
		}catch(IOException e){
			e.printStackTrace();
		}
		// The client is shut down after the try block whether or not an IOException was caught.
		client.getConnectionManager().shutdown();
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		
		// A missing answer becomes "0", so network failures and rejections end in the same toast.
		if(line == null)
			line = "0";
		
		if(line.equals("0")){
			Toast.makeText(c, R.string.taxi_order_fail, Toast.LENGTH_SHORT).show();
		}
		else{
			
			editor.putString("order_id", line);
			editor.commit();
			// This static flag is shared with SendOrder, which reads it both for its request and
			// to choose its success path.
			OrderDetails.preorder = true;
			FragmentTransaction fT = fm.beginTransaction();
			Toast.makeText(c, R.string.taxi_preorder_done, Toast.LENGTH_SHORT).show();
			DataBaseHelper dbHelper = new DataBaseHelper(c);
			// The two records differ in their type and in which Global fields fill the address and
			// transfer columns. Both end with 1, where SendOrder passes 0.
			if(type.equals("to")){
				// The arguments are positional, in the parameter order of
				// DataBaseHelper.addPreorder. The "to" record fills the terminal, baggage and type
				// positions near the end, and leaves the from-only positions as "not_defined".
				dbHelper.addPreorder(
						line,
						Global.airport_to_address,
						Global.airport_to_address_lat,
						Global.airport_to_address_lng,
						Global.airport_to_order_date,
						Global.airport_to_order_time,
						"0",
						""+Calendar.getInstance().getTimeInMillis(),
						Global.airport_to_utasszam,
						"true",
						"false",
						"false",
						"false",
						"not defined",
						"not_defined",
						"not_defined",
						"not_defined",
						"not_defined",
						"not_defined",
						"not_defined",
						"not_defined",
						"not_defined",
						Global.airport_to_terminal,
						Global.airport_to_csomagszam,
						"not_defined",
						"to",
						1
						);
			}
			else{
				// The terminal fills the address position here. Target address, arrival time,
				// flight number, origin, baggage and table text fill the positions before the
				// type.
				dbHelper.addPreorder(
						line,
						Global.airport_from_terminal,
						Global.airport_from_lat,
						Global.airport_from_lng,
						Global.airport_from_order_date,
						Global.airport_from_order_time,
						"0",
						""+Calendar.getInstance().getTimeInMillis(),
						Global.airport_from_passager_num,
						"true",
						"false",
						"false",
						"false",
						"not defined",
						"not_defined",
						"not_defined",
						"not_defined",
						"not_defined",
						Global.airport_from_target_address,
						Global.airport_from_arrived_datetime,
						Global.airport_from_flightnumber,
						Global.airport_from_terminal,
						Global.airport_from_city_or_country,
						Global.airport_from_baggage_num,
						Global.airport_from_table_text,
						"from",
						1
						);
				}
			// Both transfer types open UnderProgressScreen with 300, the same value SendOrder uses
			// for preorders.
			fT.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.popenter, R.anim.popexit);
			fT.replace(R.id.fragment_container, UnderProgressScreen.newInstance(300, line), "Under_Progress");
			fT.addToBackStack("Under_Progress");
			fT.commit();
		}
		super.onPostExecute(result);
	}
}
