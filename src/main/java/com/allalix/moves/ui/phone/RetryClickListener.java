/*
 * On click, hides the web view activity's error view and reloads the page. SimpleWebViewClient
 * attaches it to the retry button when a load fails.
 */
package com.allalix.moves.ui.phone;

import android.view.View;

class RetryClickListener implements View.OnClickListener {

    final SimpleWebViewClient client;

    RetryClickListener(SimpleWebViewClient client) {
        this.client = client;
    }

    @Override
    public void onClick(View v) {
        client.activity.errorView.setVisibility(View.GONE);
        client.activity.reloadPage();
    }
}
