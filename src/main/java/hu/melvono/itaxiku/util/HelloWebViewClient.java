/*
 * Returning true after loadUrl claims every link, so it opens in this WebView, not another app.
 */
package hu.melvono.itaxiku.util;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the links of a loaded page in the same WebView.
 */
public class HelloWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
