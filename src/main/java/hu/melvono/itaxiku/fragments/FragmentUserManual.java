/*
 * Shows the user manual web page in a WebView that stays hidden until the page is fully loaded,
 * with a progress bar and a loading text shown meanwhile. The language resource picks the
 * Hungarian or the English page. The Back key first steps back through the page history.
 */
package hu.melvono.itaxiku.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import hu.melvono.itaxiku.MainActivity;
import hu.melvono.itaxiku.R;
import hu.melvono.itaxiku.util.Blank;
import hu.melvono.itaxiku.util.HelloWebViewClient;

public class FragmentUserManual extends BaseFragment {
	private View mainView;
	private WebView webView;
	private TextView loadingText;
	private ProgressBar Pbar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mainView = inflater.inflate(R.layout.site_webview, container, false);
		
		MainActivity.actionBar.removeAllActions();
		MainActivity.actionBar.addAction(new Blank());
		MainActivity.actionBar.setTitle(R.string.user_manual);
		
		webView = (WebView) mainView.findViewById(R.id.webview);
		Pbar = (ProgressBar) mainView.findViewById(R.id.pB1);
		loadingText = (TextView) mainView.findViewById(R.id.tV1);		
		
		return mainView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here, not in onCreateView, so the views are already found when loadWebPage uses
		// them.
		loadWebPage();
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void loadWebPage() { 
		webView.setVisibility(View.GONE);
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The bar is shown again only when it is hidden and a load is under way. For
				// example, progress 40 shows the bar and text at 40; progress 100 hides both and
				// reveals the page.
				if (progress < 100 && Pbar.getVisibility() == ProgressBar.GONE) {
					Pbar.setVisibility(ProgressBar.VISIBLE);
					loadingText.setVisibility(View.VISIBLE);
					}
				Pbar.setProgress(progress);
				if (progress == 100) {
					Pbar.setVisibility(ProgressBar.GONE);
					loadingText.setVisibility(View.GONE);
					webView.setVisibility(View.VISIBLE);
				
					}
			}

		});
		webView.getSettings().setJavaScriptEnabled(true);
		String web;
		// Only the value "hu" selects the Hungarian page; any other value loads the English one.
		if(getResources().getString(R.string.lang).equals("hu"))
			web = "http://taxi-service.example/manual/hu-new.html";
		else
			web = "http://taxi-service.example/manual/en-new.html"; 
		webView.loadUrl(web);
		webView.setWebViewClient(new HelloWebViewClient());
		// The cookie sync manager is created from the WebView's context before sync is called on
		// it.
		CookieSyncManager.createInstance(webView.getContext());
	    CookieSyncManager.getInstance().sync();

		webView.setOnKeyListener(new View.OnKeyListener() {
	        @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	            // Only key-down events are handled; other key events return false and pass on.
	            if (event.getAction() == KeyEvent.ACTION_DOWN) {
	                WebView webView = (WebView) v;

	                switch (keyCode) {
	                    case KeyEvent.KEYCODE_BACK:
	                        // Back is consumed only when there is page history; otherwise false
	                        // lets the activity handle Back.
	                        if (webView.canGoBack()) {
	                            webView.goBack();
	                            return true;
	                        }
	                        break;
	                        default: break;
	                }
	            }

	            return false;
	        }
	    });
	}
}
