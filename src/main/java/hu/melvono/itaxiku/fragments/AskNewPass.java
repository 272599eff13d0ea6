/*
 * Shows one e-mail field and a button. A non-empty field starts the inner AskPass task, which
 * shows a progress dialog and posts the address. On the main thread it then either toasts success
 * and goes back, or toasts that the address is unknown. On entry the fragment clears the shared
 * action bar and sets its own title. The base title comes back when the view is destroyed,
 * whichever way the screen is left.
 */
package hu.melvono.itaxiku.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import hu.melvono.itaxiku.MainActivity;
import hu.melvono.itaxiku.R;
import hu.melvono.itaxiku.util.Global;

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
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.message.BasicNameValuePair;

/**
 * Forgotten password: the server sends a new one to the given e-mail address. Back returns to
 * LogInScreen.
 */
public class AskNewPass extends BaseFragment implements View.OnClickListener {

	/**
	 * Set in onCreateView; onClick reads it, so a click can only come after the view exists.
	 */
	private EditText email;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View mainView = inflater.inflate(R.layout.fragment_asknewpass, container, false);
		// The action bar is a static on MainActivity shared by every screen, so the previous
		// screen's actions are cleared first.
		MainActivity.actionBar.removeAllActions();
		MainActivity.actionBar.setTitle(R.string.new_pass_title);
		email = (EditText) mainView.findViewById(R.id.email);
		Button send = (Button) mainView.findViewById(R.id.send);
		send.setOnClickListener(this);
		return mainView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		MainActivity.actionBar.setTitle(R.string.actionbar_base_title);
	}

	@Override
	public void onClick(View v) {
		// Only emptiness is checked here; whether the address is known is decided by the server's
		// reply.
		if (email.getText().toString().length() == 0)
			Toast.makeText(getActivity(), R.string.new_pass_no_email_text, Toast.LENGTH_SHORT).show();
		else
			new AskPass().execute(email.getText().toString());
	}

	/**
	 * The answer "1" means the new password is on its way; anything else that the address is not
	 * registered.
	 */
	class AskPass extends AsyncTask<String, Void, Void> {

		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both on the main thread.
		 */
		private ProgressDialog progressDialog;
		private String line;

		@Override
		protected void onPreExecute() {
			// Shown before the request starts and dismissed first thing in onPostExecute, on every
			// outcome.
			progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.new_pass_progress_text));
		}

		@Override
		protected Void doInBackground(String... params) {
			HttpClient client = new DefaultHttpClient();
			// Only the two timeouts are set, each Global.HTTP_TIMEOUT milliseconds.
			HttpConnectionParams.setConnectionTimeout(client.getParams(), Global.HTTP_TIMEOUT);
			HttpConnectionParams.setSoTimeout(client.getParams(), Global.HTTP_TIMEOUT);
			HttpPost post = new HttpPost(Global.API_NEW_PASS);
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("email", params[0]));
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = client.execute(post);
				// Only the first line is read. An IOException leaves line null.
				line = new BufferedReader(new InputStreamReader(response.getEntity().getContent())).readLine();
			} catch (IOException e) {
				e.printStackTrace();
			}
			client.getConnectionManager().shutdown();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			// Only an exact "1" counts, so a timeout also shows the not-in-database toast.
			if ("1".equals(line)) {
				Toast.makeText(getActivity(), R.string.new_pass_sended, Toast.LENGTH_LONG).show();
				// Goes through the normal Back handling, so onDestroyView restores the title just
				// as a manual Back would.
				getActivity().onBackPressed();
			} else {
				Toast.makeText(getActivity(), R.string.new_pass_not_in_database, Toast.LENGTH_LONG).show();
			}
		}
	}
}
