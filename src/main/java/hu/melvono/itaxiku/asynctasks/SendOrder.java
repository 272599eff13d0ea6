/*
 * Sends a taxi order to the server in the background while a progress dialog covers the screen,
 * then acts on the UI thread on the single line the server answers. The request is built from
 * shared static state (Global address and coordinates, OrderDetails date, time and preorder flag)
 * and from saved preferences. doInBackground keeps the answer in a field, and onPostExecute reads
 * it from there. An answer of "0", or no answer at all, shows a failure toast. Any other answer is
 * treated as the order id: it is stored under "order_id" and the screen switches to
 * UnderProgressScreen, and a preorder is also written to the local database and gets an alarm at
 * the ordered time.
 */
package hu.melvono.itaxiku.asynctasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import hu.melvono.itaxiku.MainActivity;
import hu.melvono.itaxiku.R;
import hu.melvono.itaxiku.fragments.UnderProgressScreen;
import hu.melvono.itaxiku.models.DataBaseHelper;
import hu.melvono.itaxiku.models.OrderDetails;
import hu.melvono.itaxiku.util.Global;
import hu.melvono.itaxiku.util.PreferencesUtil;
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

public class SendOrder extends AsyncTask<String, Void, Void> {

    private Context c;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private FragmentManager fm;
    private SpecLogger logger = new SpecLogger("SendOrderAsync");
    private ProgressDialog progressDialog;
    /**
     * The first line of the server's answer; it stays null when the request throws IOException.
     */
    private String line;

    /**
     * The dialog is only built here with the given context; onPreExecute shows it, and
     * onPostExecute dismisses it on every path.
     */
    public SendOrder(Context c, FragmentManager fm) {
        this.c = c;
        this.fm = fm;
        preferences = this.c.getSharedPreferences("iTaxiku", Context.MODE_PRIVATE);
        editor = preferences.edit();
        progressDialog = new ProgressDialog(this.c);
        progressDialog.setMessage(this.c.getString(R.string.progressdialog_in_progress));
        // Taps outside the dialog do not close it, so it stays up until the answer has been
        // handled.
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.show();
    }

    @Override
    protected Void doInBackground(String... params) {
        // Each run uses a fresh client, and the client is shut down after the try block whether or
        // not an IOException was caught.
        HttpClient client = new DefaultHttpClient();
        HttpParams httpParameters = client.getParams();
        // The same Global.HTTP_TIMEOUT limits both connecting and waiting for data. A timeout
        // arrives as an IOException, which leaves line null, so onPostExecute shows the failure
        // toast.
        HttpConnectionParams.setConnectionTimeout(httpParameters, Global.HTTP_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, Global.HTTP_TIMEOUT);
        HttpConnectionParams.setTcpNoDelay(httpParameters, true);

        HttpPost post = new HttpPost(Global.API_SEND_ORDER);

        logger.showLog("Send Order Post Session: " + Global.API_SEND_ORDER);

        try {

            // The capacity of 1 is only the starting size; the list grows to hold all 13 fields.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            // user_id, address, lat, lng, preorder, odate, otime, passanger
            nameValuePairs.add(new BasicNameValuePair("user_id", preferences.getString("userId", "")));
            // Only the address goes through Util.stringToBase64; the other values are sent as
            // plain text.
            nameValuePairs.add(new BasicNameValuePair("address", Util.stringToBase64(Global.address)));
            nameValuePairs.add(new BasicNameValuePair("lat", Global.lat));
            nameValuePairs.add(new BasicNameValuePair("lng", Global.lng));
            // Flags are sent as "1" or "0", except smoking, which is always the literal "false"
            // whatever the settings say.
            nameValuePairs.add(new BasicNameValuePair("preorder", OrderDetails.preorder ? "1" : "0"));
            nameValuePairs.add(new BasicNameValuePair("odate", OrderDetails.getOrderDateString()));
            nameValuePairs.add(new BasicNameValuePair("otime", OrderDetails.getOrderTimeString()));
            nameValuePairs.add(new BasicNameValuePair("passanger", String.valueOf(PreferencesUtil.savedDataInteger(c, "number_of_passangers"))));

            //Extra requests
            //smoking, aircond, wagon, ring, pay_mode
            nameValuePairs.add(new BasicNameValuePair("smoking", "false"));
            nameValuePairs.add(new BasicNameValuePair("aircond", PreferencesUtil.savedDataBool(c, "aircondition") ? "1" : "0"));
            nameValuePairs.add(new BasicNameValuePair("wagon", PreferencesUtil.savedDataBool(c, "kombi") ? "1" : "0"));
            nameValuePairs.add(new BasicNameValuePair("ring", PreferencesUtil.savedDataBool(c, "ring") ? "1" : "0"));
            nameValuePairs.add(new BasicNameValuePair("pay_mode", PreferencesUtil.savedDataBool(c, "pay_mode") ? "1" : "0"));
            // The form fields are URL-encoded with the ISO-8859-2 charset.
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "ISO-8859-2"));

            HttpResponse response = client.execute(post);
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            // Only the first line of the body is read; it carries either "0" or the new order id.
            line = rd.readLine();
            logger.showLog("Result: " + line);

        } catch (IOException e) {
            e.printStackTrace();
        }
        client.getConnectionManager().shutdown();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

        // A missing answer becomes "0", so a network failure and a rejection from the server share
        // the same failure branch.
        if (line == null)
            line = "0";

        // Any text other than "0" counts as success and is used as the order id from here on.
        if (line.equals("0")) {
            progressDialog.dismiss();
            Toast.makeText(c, R.string.toast_unsuccessful_taxi_order, Toast.LENGTH_SHORT).show();
        } else {

            // The transaction is started before the branch, and each success path commits it.
            FragmentTransaction fT = fm.beginTransaction();

            if (OrderDetails.preorder) {
                Toast.makeText(c, R.string.toast_successful_taxi_preorder, Toast.LENGTH_SHORT).show();
                this.editor.putString("order_id", line);
                this.editor.commit();
                DataBaseHelper dbHelper = new DataBaseHelper(c);
                logger.showLog("Line: " + line + " | Address: " + Global.address);
                logger.showLog("Lat: " + Global.lat + " | lng: " + Global.lng);
                logger.showLog("odate: " + OrderDetails.getOrderDateString() + " | otime: " + OrderDetails.getOrderTimeString());
                // The arguments are positional and must follow the parameter order of
                // DataBaseHelper.addPreorder. The options are stored as "true"/"false" here, where
                // the server was sent "1"/"0". The "not defined"/"not_defined" literals fill the
                // remaining positions.
                dbHelper.addPreorder(
                        line,
                        Global.address,
                        Global.lat,
                        Global.lng,
                        OrderDetails.getOrderDateString(),
                        OrderDetails.getOrderTimeString(),
                        "0",
                        "" + Calendar.getInstance().getTimeInMillis(),
                        String.valueOf(PreferencesUtil.savedDataInteger(c, "number_of_passangers")),
                        PreferencesUtil.savedDataBool(c, "aircondition") ? "true" : "false",
                        PreferencesUtil.savedDataBool(c, "kombi") ? "true" : "false",
                        PreferencesUtil.savedDataBool(c, "ring") ? "true" : "false",
                        PreferencesUtil.savedDataBool(c, "pay_mode") ? "true" : "false",
                        "not defined",
                        "not_defined",
                        "not_defined",
                        "not_defined",
                        "not_defined",
                        "not defined",
                        "not defined",
                        "not defined",
                        "not defined",
                        "not defined",
                        "not defined",
                        "not defined",
                        "not defined",
                        0
                );

                // Starts from the current time, so every field that is not set below would keep
                // its current value.
                Calendar orderTime = Calendar.getInstance();
                // Calendar months count from 0, so OrderDetails.month is treated as 1-based: a
                // month of 3 becomes 2, which is Calendar.MARCH. This call sets seconds to 0 but
                // not milliseconds, which is why the next line is needed.
                orderTime.set(OrderDetails.year, OrderDetails.month - 1, OrderDetails.day, OrderDetails.hour, OrderDetails.minute, 0);
                orderTime.set(Calendar.MILLISECOND, 0);
                // The alarm is identified by the order id and fires at the ordered minute.
                MainActivity.alarm.setAlarm(c, line, orderTime.getTimeInMillis());

                // After a preorder the saved passenger count goes back to 1. The immediate-order
                // branch leaves it as it is.
                this.editor.putInt("number_of_passangers", 1);
                this.editor.commit();
                progressDialog.dismiss();
                fT.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.popenter, R.anim.popexit);
                // Preorders open UnderProgressScreen with 300, while immediate orders use 180. The
                // back stack entry lets Back return to the previous screen.
                fT.replace(R.id.fragment_container, UnderProgressScreen.newInstance(300, line), "Under_Progress");
                fT.addToBackStack("Under_Progress");
                fT.commit();
            } else {
                // An immediate order shows its id in the toast. It gets no database record and no
                // alarm.
                Toast.makeText(c, c.getString(R.string.toast_successful_taxi_order) + " " + line, Toast.LENGTH_SHORT).show();
                this.editor.putString("order_id", line);
                this.editor.commit();
                logger.showLog("Saving orderID to SharedPrefs done. id: " + line);
                progressDialog.dismiss();
                fT.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.popenter, R.anim.popexit);
                fT.replace(R.id.fragment_container, UnderProgressScreen.newInstance(180, line), "Under_Progress");
                fT.addToBackStack("Under_Progress");
                fT.commit();

            }
        }

        super.onPostExecute(result);
    }
}
