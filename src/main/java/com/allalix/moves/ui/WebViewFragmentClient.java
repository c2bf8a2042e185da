/*
 * WebViewClient for WebViewFragment. It decides which navigations the fragment loads itself and
 * drives the progress, page and error views from page load events. loadFailed carries state from
 * onReceivedError to onPageFinished so that a failed page stays hidden.
 */
package com.allalix.moves.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allalix.moves.R;

class WebViewFragmentClient extends WebViewClient {
	final WebViewFragment fragment;
	private boolean loadFailed;
	
	WebViewFragmentClient(WebViewFragment host) {
		this.fragment = host;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// If allowedPrefixes is set and the URL starts with one of them, the fragment loads it and
		// true is returned. Otherwise the result is whatever overrideUrlLoading returns, so with
		// the default false the WebView loads the URL itself.
		boolean result = true;
		if (WebViewFragment.debug) com.allalix.moves.log.Logger.logDebug(WebViewFragment.TAG, "shouldOverrideUrlLoading: " + url);
		
		// let's just load if we have allowed prefixes and one matches
		if (fragment.allowedPrefixes != null) {
			boolean isAllowed = false;
			for (int i=0, n=fragment.allowedPrefixes.length; i < n; i++) {
				if (url.startsWith(fragment.allowedPrefixes[i])) {
					isAllowed = true;
				}
			}
			if (isAllowed) {
				fragment.loadUrl(url);
				return true;
			}
		}

		// if the fragment doesn't handle it either, return false
		// and let the webview load it itself
		if (!fragment.overrideUrlLoading(view, url)) {
			result = false;
		}
		
		return result;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// The flag keeps the web view hidden behind the error view when a load has failed; the
		// progress bar is hidden in every case.
		if (!loadFailed) {
			fragment.webView.setVisibility(View.VISIBLE);
		}
		fragment.progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Each new load clears the failure flag, while only the first load hides the page and
		// shows the progress bar.
		loadFailed = false;
		if (fragment.firstLoad) {
			fragment.webView.setVisibility(View.INVISIBLE);
			fragment.progressBar.setVisibility(View.VISIBLE);
			fragment.firstLoad = false;
		}
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		if (WebViewFragment.debug) com.allalix.moves.log.Logger.logWarning(WebViewFragment.TAG, "error loading content, code: " + errorCode + ", url: " + failingUrl);
		loadFailed = true;
		fragment.progressBar.setVisibility(View.GONE);
		fragment.webView.setVisibility(View.GONE);
		fragment.errorView.setVisibility(View.VISIBLE);
		// A fresh retry listener is attached to the retry button each time an error arrives.
		fragment.errorView.findViewById(R.id.m_retry).setOnClickListener(new RetryClickListener(this));
	}

}
