package com.allalix.moves.ui.apps;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.allalix.moves.AppConfig;
import com.allalix.moves.ui.WebViewFragment;
import com.allalix.moves.util.ResourceUtils;

public class InAppWebFragment extends WebViewFragment {

    public static InAppWebFragment newInstance() {
        final InAppWebFragment instance = new InAppWebFragment();

        final Bundle arguments = new Bundle();
        // Always opens at the default web URL from the app config.
        arguments.putString(urlExtraKey, AppConfig.DEFAULT.getWebUrl());

        instance.setArguments(arguments);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Only the URI fragment is inspected. "page#inapp=true" passes, but "page?inapp=true" does
     * not.
     */
    public static boolean isInAppUrl(final String url) {
        // see if we can load this Url within the webview

        final Uri uri = Uri.parse(url);
        final String param = uri.getFragment();

        // check if the param exists in the fragment of the string
        return param != null && param.contains("inapp=true");
    }

    @Override
    protected boolean overrideUrlLoading(final WebView view, final String url) {
        if(isInAppUrl(url)) {
            // allow the web view to load it, like normal
            loadUrl(url);
        } else{
            // Non in-app links open in an external viewer, with the Moves parameters appended.
            final Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(ResourceUtils.appendMovesParams(getActivity(), url)));
            startActivity(intent);
        }

        // Always true, so the WebView never loads a URL unless loadUrl does it above.
        return true;
    }
}
