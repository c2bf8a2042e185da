/*
 * Steers navigation in the help WebView. Search, knowledgebase and support links load in the same
 * view, and before the first search or support page the back/forward index is stored on
 * HelpActivity. Every other link, each page start and each error go to the activity's own
 * webViewClient. When a support page finishes loading, initialUrl is loaded once and followUpUrl
 * every time, and hasPendingSupportReset on the activity tracks that single load.
 */
package com.allalix.moves.ui.phone;

import android.graphics.Bitmap;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class HelpWebClient extends WebViewClient {

    final HelpActivity activity;

    final String initialUrl;

    final String followUpUrl;

    HelpWebClient(HelpActivity activity, String initialUrl, String followUpUrl) {
        this.activity = activity;
        this.initialUrl = initialUrl;
        this.followUpUrl = followUpUrl;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The checks run in the order search, knowledgebase, support, so a URL that matches more
        // than one is handled by the first match.
        if (activity.isSearchUrl(url)) {
            // remember the history index before the first search page
            if (activity.searchHistoryIndex < 0) {
                WebBackForwardList list = view.copyBackForwardList();
                activity.searchHistoryIndex = list.getCurrentIndex();
            }
            // do the search
            view.loadUrl(url);
            return true;
        } else if (activity.isKnowledgebaseUrl(url)) {
            view.loadUrl(url);
            return true;
        } else if (activity.isSupportUrl(url)) {
            // in support section, save history index
            if (activity.supportHistoryIndex < 0) {
                WebBackForwardList list = view.copyBackForwardList();
                activity.supportHistoryIndex = list.getCurrentIndex();
            }
            // load the support page
            view.loadUrl(url);
            return true;
        } else {
            // use default handling instead
            return activity.webViewClient.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.webViewClient.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (activity.isSupportUrl(url)) {
            // The flag is cleared only when a non-support page finishes, so initialUrl is not
            // loaded again on later support pages.
            if (!activity.hasPendingSupportReset && initialUrl != null) {
                activity.webView.loadUrl(initialUrl);
                activity.hasPendingSupportReset = true;
            }
            activity.webView.loadUrl(followUpUrl);
        } else {
            activity.hasPendingSupportReset = false;
        }
        activity.webViewClient.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String url) {
        activity.webViewClient.onReceivedError(view, errorCode, description, url);
    }

}
