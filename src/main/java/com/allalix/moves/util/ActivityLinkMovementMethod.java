package com.allalix.moves.util;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.allalix.moves.ui.campaigns.UiUtils;

/**
 * Link handling for text shown inside an activity (the alert bar): besides the common deep links,
 * moves://termsLearnMore opens the terms dialog in that activity, and app links
 * (moves://app/authorize...) go to the app's own screen for them.
 */
class ActivityLinkMovementMethod extends LinkHandlingMovementMethod {

    private final FragmentActivity activity;

    ActivityLinkMovementMethod(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onUnknownLink(TextView textView, String url, String host) {
        if ("termsLearnMore".equals(host)) {
            UiUtils.showTermsDialog(activity);
        } else if (Intents.isAuthorizeLink(url)) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
}
