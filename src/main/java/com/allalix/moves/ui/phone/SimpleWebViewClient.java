/*
 * Drives SimpleWebViewActivity's web view. It decides which URLs load inside the view, hides the
 * view during the first automatic load, and turns the progress indicator on and off around each
 * load. When a load fails it shows the error view with a retry button. It reads and writes the
 * activity's pendingUrls, autoLoad, webView and errorView fields directly.
 */
package com.allalix.moves.ui.phone;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;

import com.allalix.moves.R;
import com.allalix.moves.log.Logger;
import com.allalix.moves.util.BaseWebViewClient;

class SimpleWebViewClient extends BaseWebViewClient {

    final SimpleWebViewActivity activity;

    SimpleWebViewClient(SimpleWebViewActivity activity, FragmentActivity parent) {
        super(parent);
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        if (SimpleWebViewActivity.debug) {
            Logger.logDebug(SimpleWebViewActivity.tag, "shouldOverrideUrlLoading: " + url);
        }

        // The base class goes first; if it handles the URL, nothing below runs.
        if (super.shouldOverrideUrlLoading(view, url)) {
            return true;
        }

        boolean handleInWebView = false;
        // A URL that begins with any pendingUrls entry is loaded in the web view; an entry matches
        // itself and every longer URL that starts with it.
        if (activity.pendingUrls != null) {
            int len = activity.pendingUrls.length;
            for (int i = 0; i < len; ++i) {
                if (url.startsWith(activity.pendingUrls[i])) {
                    handleInWebView = true;
                    break;
                }
            }
        }

        if (handleInWebView) {
            activity.loadUrl(url);
            return true;
        }

        // With no pendingUrls this returns false, so the web view loads the URL itself; otherwise
        // openExternalUrl's result decides.
        return activity.pendingUrls != null && activity.openExternalUrl(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        if (SimpleWebViewActivity.debug) {
            Logger.logDebug(SimpleWebViewActivity.tag, "onPageFinished, url: " + url);
        }

        activity.webView.setVisibility(View.VISIBLE); // hidden in onPageStarted

        activity.hideProgress();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        if (SimpleWebViewActivity.debug) {
            Logger.logDebug(SimpleWebViewActivity.tag, "onPageStarted, url: " + url);
        }

        // Only the first automatic load hides the view. Clearing autoLoad keeps the view visible
        // during later navigations.
        if (activity.autoLoad) {
            activity.webView.setVisibility(View.INVISIBLE); // displayed again in onPageFinished
            activity.autoLoad = false;
        }

        activity.showProgress();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        if (SimpleWebViewActivity.debug) {
            Logger.logWarning(SimpleWebViewActivity.tag, "onReceivedError, code: " + errorCode + ", url: " + failingUrl);
        }

        activity.hideProgress();

        activity.errorView.setVisibility(View.VISIBLE);
        // A new RetryClickListener is attached on each error, replacing the previous one on the
        // retry button.
        activity.errorView.findViewById(R.id.m_retry).setOnClickListener(new RetryClickListener(this));

        super.onReceivedError(view, errorCode, description, failingUrl);
    }
}
