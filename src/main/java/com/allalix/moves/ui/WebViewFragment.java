/*
 * Fragment hosting a single WebView. It loads a start URL from the activity's intent data or from
 * its arguments, keeps the WebView's lifecycle in step with its own, and relies on
 * WebViewFragmentClient to switch between the progress, page and error views. Link navigation goes
 * through the client, which checks allowedPrefixes and then the overrideUrlLoading hook that
 * subclasses can change. isFullScreen steps back through the page history when there is any.
 */
package com.allalix.moves.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.allalix.moves.AppConfig;
import com.allalix.moves.DeepLinks;
import com.allalix.moves.R;
import com.allalix.moves.util.ResourceUtils;

public class WebViewFragment extends TrackedFragment {
	
	public static final String urlExtraKey = AppConfig.extraKey("EXTRA_URL");;
	static final boolean debug = DeepLinks.debugMode;
	static final String TAG = com.allalix.moves.log.Logger.tagFor(WebViewFragment.class);
	
	ProgressBar progressBar;
	ViewGroup errorView;
	WebView webView;
	/**
	 * Cleared by the client at the first page start, so only the first load hides the page behind
	 * the progress bar.
	 */
	boolean firstLoad = true;
	private boolean viewCreated;
	/**
	 * When set, the client loads any URL starting with one of these entries through loadUrl
	 * instead of letting the WebView load it.
	 */
	String[] allowedPrefixes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The fragment instance is kept across configuration changes, so fields such as webView
		// can outlive the view hierarchy; onCreateView deals with that.
		setRetainInstance(true);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (debug) com.allalix.moves.log.Logger.logDebug(TAG, "saving instance state");
		// Writes the WebView's history into the bundle so that onCreateView can restore it.
		webView.saveState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		// A retained instance may still hold the WebView of an earlier view; it is destroyed
		// before the new layout is inflated.
		if (webView != null) webView.destroy();
		
		View v = inflater.inflate(R.layout.m_fragment_webview, parent, false);
		progressBar = (ProgressBar) v.findViewById(R.id.m_progress);
		errorView = (ViewGroup) v.findViewById(R.id.m_error);
		webView = (WebView) v.findViewById(R.id.m_webview);
		
		if (savedInstanceState != null) {
			// Restores the history saved in onSaveInstanceState.
			webView.restoreState(savedInstanceState);
		}

		viewCreated = true;
		// Each new view gets its own client, so its loadFailed state starts out cleared.
		webView.setWebViewClient(new WebViewFragmentClient(this));

		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		
		if (args != null && args.containsKey(Intent.EXTRA_TITLE)) {
			Activity a = getActivity();
			a.setTitle(args.getString(Intent.EXTRA_TITLE));
		}
		
		// The start URL is loaded only on first creation; after recreation the restored state is
		// kept. Intent data takes precedence over the urlExtraKey argument: if both are present,
		// the intent's data URL is loaded.
		if (savedInstanceState == null) {
			Uri url = getActivity().getIntent().getData();
			if (url != null) {
				if (debug) com.allalix.moves.log.Logger.logDebug(TAG, "loading initial url from intent data");
				loadUrl(url.toString());
			} else if (args != null) {
				String startUrl = args.getString(urlExtraKey);
				if (debug) com.allalix.moves.log.Logger.logDebug(TAG, "loading initial url from intent extra");
				if (startUrl != null) {
					loadUrl(startUrl);
				}
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		webView.onPause();
	}
	
	@Override
	public void onResume() {
		webView.onResume();
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		viewCreated = false;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// webView is null if no view was ever created; it is cleared after destroy so the field
		// never points at a destroyed WebView.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (debug) com.allalix.moves.log.Logger.logDebug(TAG, "onOptionsItemSelected: " + item);
		return super.onOptionsItemSelected(item);
	}
	
	protected void loadUrl(String url) {
		if (url != null) {
			// Every URL loaded here, whether initial or matched by prefix, goes through
			// ResourceUtils.appendMovesParams first; a null URL is ignored.
			String readyUrl = ResourceUtils.appendMovesParams(getActivity(), url);
			if (debug) com.allalix.moves.log.Logger.logDebug(TAG, "loading url: " + readyUrl);
			webView.loadUrl(readyUrl);
		}
	}
	
	/**
	 * Hook for subclasses: return true when the URL has been handled. The default false lets the
	 * WebView load it itself.
	 */
	protected boolean overrideUrlLoading(WebView view, String url) {
		// not handled by default
		if (debug) com.allalix.moves.log.Logger.logDebug(TAG, "overrideUrlLoading not handled for: " + url);
		return false;
	}

	@Override
	public boolean isFullScreen() {
		// Works as back handling: if the page has history, it steps back and returns true to mark
		// the event as handled; otherwise it returns false so the caller can handle the back
		// press.
		boolean handled = false;

		if (webView != null && webView.canGoBack()) {
			if (debug) com.allalix.moves.log.Logger.logDebug(TAG, "handling back key with browser history");
			webView.goBack();
			handled = true;
		} else {
			if (debug) com.allalix.moves.log.Logger.logDebug(TAG, "no more browser history to backtrack");
		}

		return handled;
	}

	@Override
	public boolean isTransparent() {
		return isFullScreen();
	}

	protected void reloadPage() {
		// Called by RetryClickListener after a load error.
		webView.reload();
	}
}
