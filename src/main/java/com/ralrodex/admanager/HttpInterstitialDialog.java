/*
 * Shows a URL in a WebView inside a dialog hosted by an activity that implements
 * InterstitialListener. onCreate checks connectivity first: without a connection it dismisses at
 * once and reports the close. Otherwise it sets up the WebView, sends market links to the store
 * app through an intent and wires up the close image. The back key, the close image and a missing
 * connection all call dismiss and then the host's onInterstitialClosed.
 */
package com.ralrodex.admanager;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

public class HttpInterstitialDialog extends Dialog implements View.OnClickListener {
	InterstitialListener adHost;

	ImageView closeButton = null;
	WebView webView = null;

	boolean showErrors = false;
	static boolean isShowing = false;
	static boolean isDismissed = false;
	boolean pageLoaded = false;
	String url;

	HttpInterstitialDialog(InterstitialListener adHost, String url) {
		super(adHost);
		// Touches outside the dialog do not close it, so the host is notified through the back key
		// or the close image.
		setCanceledOnTouchOutside(false);
		this.adHost = adHost;
		this.url = url;
	}

	public boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) adHost
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}

	@Override
	public void onBackPressed() {
		dismiss();
		adHost.onInterstitialClosed();
	}

	@Override
	public void onClick(View v) {
		if (v == closeButton) {
			dismiss();
			adHost.onInterstitialClosed();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.httpinterstitial);

		if (!isConnected()) {
			// showErrors starts false, so by default a missing connection closes the dialog
			// without a toast.
			if (showErrors) {

				AdManager.showToast(adHost,"No Connection", Toast.LENGTH_SHORT);
			}
			dismiss();
			adHost.onInterstitialClosed();
		} else {

			webView = (WebView) findViewById(R.id.browser);

			WebSettings webSettings = webView.getSettings();
			webSettings.setUseWideViewPort(true); // enables viewport html meta tag
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setLoadWithOverviewMode(true);

			webSettings.setPluginState(WebSettings.PluginState.ON);
			webView.setWebChromeClient(new WebChromeClient());

			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					// Market links are opened in the store app
					if (url != null && url.startsWith("market://")) {
						// Started from the host activity with request code 0; the dialog itself
						// stays open.
						adHost.startActivityForResult(
								new Intent(Intent.ACTION_VIEW, Uri
										.parse(url)), 0);
						return true;
					}

					// Returning false lets the WebView load every other link itself, inside the
					// dialog.
					return false;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
				}

			});

			webView.loadUrl(url);
			webView.requestFocus(View.FOCUS_DOWN);

			closeButton = (ImageView) findViewById(R.id.close);
			closeButton.setOnClickListener(this);

		}

	}
}
