package com.allalix.moves.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.log.Logger;
import com.allalix.moves.ui.phone.AccountStatusActivity;
import com.allalix.moves.ui.phone.PrivacyPolicyActivity;
import com.allalix.moves.ui.phone.TermsOfUseActivity;

import java.util.regex.Matcher;

/**
 * Web view client that handles the app's own links the way {@link LinkHandlingMovementMethod}
 * does for text: deep links open the matching screen. With {@link #setHandleLinks(boolean)} set,
 * every other link is opened outside the web view with a view intent.
 */
public class BaseWebViewClient extends WebViewClient {

  private static final String logTag = Logger.tagFor(BaseWebViewClient.class);

  private final FragmentActivity activity;
  private boolean handleLinks;

  public BaseWebViewClient(FragmentActivity activity) {
    this.activity = activity;
  }

  public void setHandleLinks(boolean handleLinks) {
    this.handleLinks = handleLinks;
  }

  /**
   * Returns true when the link was handled here, false to let the web view load it.
   */
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    final Matcher matcher = DeepLinks.deepLinkPattern.matcher(url);
    if (matcher.matches()) {
      final String host = matcher.group(1);
      if ("terms".equals(host)) {
        activity.startActivity(new Intent(activity, TermsOfUseActivity.class));
        return true;
      } else if ("privacy".equals(host)) {
        activity.startActivity(new Intent(activity, PrivacyPolicyActivity.class));
        return true;
      } else if ("account".equals(host)) {
        activity.startActivity(new Intent(activity, AccountStatusActivity.class));
        return true;
      }
    }

    if (handleLinks) {
      try {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      } catch (ActivityNotFoundException e) {
        Logger.logWarning(logTag, "no activity to open link: " + url);
      }
      return true;
    }
    return false;
  }
}
