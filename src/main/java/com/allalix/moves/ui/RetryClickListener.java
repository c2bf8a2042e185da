/*
 * Retry button handler: it hides the error view, shows the web view again and reloads the current
 * page through the fragment.
 */
package com.allalix.moves.ui;

import android.view.View;

class RetryClickListener implements View.OnClickListener {
	final WebViewFragmentClient client;
	
	RetryClickListener(WebViewFragmentClient client) {
		this.client = client;
	}

	@Override
	public void onClick(View v) {
		client.fragment.errorView.setVisibility(View.GONE);
		client.fragment.webView.setVisibility(View.VISIBLE);
		client.fragment.reloadPage();
	}

}
