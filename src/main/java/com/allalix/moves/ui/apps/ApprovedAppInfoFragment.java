package com.allalix.moves.ui.apps;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.allalix.moves.ui.WebViewFragment;

public class ApprovedAppInfoFragment extends WebViewFragment {

    private AppsCallbacks listener;

    @Override
    protected boolean overrideUrlLoading(final WebView view, final String url) {
        final boolean isOverridden;

        // The match is by prefix, so any path or query after deauthorize stays in the Uri that is
        // passed on.
        if(url.startsWith("moves://app/deauthorize")) {
            final Uri anyAppUri = Uri.parse(url);
            listener.onDeauthorizeApp(anyAppUri);
            isOverridden = true;
        } else {
            isOverridden = super.overrideUrlLoading(view, url);
        }

        return isOverridden;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Checked after super.onAttach, so a host without AppsCallbacks still fails at attach
        // time.
        if(!(activity instanceof AppsCallbacks)) {
            throw new IllegalStateException("activity " + activity.getClass().getName() + " does not implement: " + AppsCallbacks.class.getName());
        }

        listener = (AppsCallbacks)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
