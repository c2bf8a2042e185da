/*
 * Displays a web page in a WebView driven by a SimpleWebViewClient. The page is either the
 * intent's data URL, with the app's parameters appended through ResourceUtils, or the saved
 * WebView state after recreation. An EXTRA_TITLE in the intent overrides the title, and the step
 * tracker runs only while the activity is resumed. Subclasses can load HTML strings or raw
 * resources, hand URLs to other apps and toggle the progress bar, while the back key walks the
 * WebView's history before leaving.
 */
package com.allalix.moves.ui.phone;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.allalix.moves.CollectorScheduler;
import com.allalix.moves.DeepLinks;
import com.allalix.moves.R;
import com.allalix.moves.log.Logger;
import com.allalix.moves.util.ResourceUtils;

public class SimpleWebViewActivity extends MovesFragmentActivity
{
    static final boolean debug = DeepLinks.debugMode;
    static final String tag = Logger.tagFor(SimpleWebViewActivity.class);

    protected WebView webView;
    protected WebViewClient webViewClient;
    ViewGroup errorView;
    private ProgressBar progressBar;
    String[] pendingUrls;

    boolean autoLoad = true;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.m_activity_webview);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        progressBar = (ProgressBar)findViewById(R.id.m_progress);
        errorView = (ViewGroup)findViewById(R.id.m_error);
        webView = (WebView)findViewById(R.id.m_webview);

        webViewClient = new SimpleWebViewClient(this, this);
        webView.setWebViewClient(webViewClient);

        // custom title or use the page's
        Intent intent = getIntent();
        if (intent.hasExtra(Intent.EXTRA_TITLE)) {
            setTitle(intent.getStringExtra(Intent.EXTRA_TITLE));
        }

        // On recreation the state written in onSaveInstanceState replaces a fresh load, so page
        // history survives rotation.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            loadUrl(getIntent().getDataString());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    public void onResume()
    {
        super.onResume();
        // The tracker started here is stopped in onPause before super, so tracking matches the
        // time the activity is resumed.
        CollectorScheduler.startStepTracker(this);
    }

    public void onPause()
    {
        CollectorScheduler.stopStepTracker(this);
        super.onPause();
    }

    protected void loadUrl(String url)
    {
        if (debug) Logger.logDebug(tag, "loadUrl: " + url);
        // A missing data URL, for example from an intent without data, leaves the WebView empty
        // instead of failing.
        if (url != null) {
            url = ResourceUtils.appendMovesParams(this, url);
            if (debug) Logger.logDebug(tag, "loading url: " + url);
            webView.loadUrl(url);
        }
    }

    protected void loadHtml(String html)
    {
        // With no base URL and no encoding, relative links in the HTML have nothing to resolve
        // against. loadHtmlWithEncoding lets the caller name the charset.
        webView.loadDataWithBaseURL(null, html, "text/html", null, null);
    }

    protected void loadHtmlWithEncoding(String html, String encoding)
    {
        webView.loadDataWithBaseURL(null, html, "text/html", encoding, null);
    }

    public void loadHtmlResource(int resId)
    {
        String data = ResourceUtils.readRawResource(this, resId);
        // Raw resources are read as one string and always declared UTF-8.
        loadHtmlWithEncoding(data, "utf-8");
    }

    protected boolean openExternalUrl(WebView view, String url)
    {
        // Hands the URL to another app via ACTION_VIEW and always reports it as handled.
        // If no app can open it, the URL is logged and ignored.
        Uri uri = Uri.parse(ResourceUtils.appendMovesParams(this, url));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The logged url is the one before the app's parameters were added.
            Logger.logDebug(tag, "no activity for url: " + url);
        }
        return true;
    }

    protected void setPendingUrls(String ...urls)
    {
        // Stores the array as given. Calling with no arguments stores an empty array, not null.
        pendingUrls = urls;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // browser-like back button behavior
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // Consumes the key, so the activity stays open while there is history to go back to.
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    protected void reloadPage()
    {
        if (debug) Logger.logDebug(tag, "reload");
        webView.reload();
    }

    protected void showProgress()
    {
        progressBar.setVisibility(View.VISIBLE);
    }

    protected void hideProgress()
    {
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so content does not
        // shift when it toggles.
        progressBar.setVisibility(View.INVISIBLE);
    }
}
