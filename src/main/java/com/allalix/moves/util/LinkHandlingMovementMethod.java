/*
 * Handles taps on clickable spans in a TextView. A press selects the span under the finger. A
 * release on a URLSpan routes its URL: URLs matching DeepLinks.deepLinkPattern go to handleLink,
 * which opens a fixed screen for each known host, and all other URLs open with a view intent. A
 * touch outside any span clears the selection and falls through to the parent's handling.
 * getInstance shares one lazily created instance, while forActivity builds a new
 * ActivityLinkMovementMethod on each call. Subclasses can take over unrecognised hosts through
 * onUnknownLink.
 */
package com.allalix.moves.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.ui.phone.AccountStatusActivity;
import com.allalix.moves.ui.phone.PrivacyPolicyActivity;
import com.allalix.moves.ui.phone.TermsOfUseActivity;

import java.util.regex.Matcher;

/**
 * A {@code LinkMovementMethod} customized to handle links within the Moves app. Links matching
 * the app's deep link pattern are handled based on their host; other links are opened with a view
 * intent.
 */
public class LinkHandlingMovementMethod extends LinkMovementMethod {

    /**
     * Created on first use inside the class-locked getInstance, then shared by every caller.
     */
    private static LinkHandlingMovementMethod instance;

    public static synchronized LinkHandlingMovementMethod getInstance() {
        if (instance == null) {
            instance = new LinkHandlingMovementMethod();
        }
        return instance;
    }

    public static LinkHandlingMovementMethod forActivity(final FragmentActivity activity) {
        return new ActivityLinkMovementMethod(activity);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        // Move and cancel events skip span lookup and go straight to the parent implementation.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Converts view coordinates to layout coordinates by removing padding and adding
            // scroll; a touch at y 50 with top padding 10 and scroll 100 maps to layout y 140.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            // Only spans covering the touched character offset are found, and only the first of
            // them is used.
            ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
            if (links.length != 0) {
                ClickableSpan link = links[0];
                if (action == MotionEvent.ACTION_UP) {
                    // Only URLSpan links are routed; for any other clickable span the release is
                    // consumed and nothing more runs here.
                    if (link instanceof URLSpan) {
                        handleUrlSpan(widget, (URLSpan) link);
                    }
                }
                else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer, buffer.getSpanStart(link), buffer.getSpanEnd(link));
                }
                // Returning true consumes the event, so the parent never sees touches on a link.
                return true;
            }
            else {
                Selection.removeSelection(buffer);
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }

    protected void handleUrlSpan(TextView textView, URLSpan link) {
        String url = link.getURL();
        Matcher localMatcher = DeepLinks.deepLinkPattern.matcher(url);
        if (localMatcher.matches()) {
            // The pattern's first capture group is passed on as the host.
            handleLink(textView, url, localMatcher.group(1));
        } else {
            Intent remoteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            textView.getContext().startActivity(remoteIntent);
        }
    }

    protected void handleLink(TextView textView, String url, String host) {
        Context context = textView.getContext();
        if ("terms".equals(host)) {
            context.startActivity(new Intent(context, TermsOfUseActivity.class));
        } else if ("privacy".equals(host)) {
            context.startActivity(new Intent(context, PrivacyPolicyActivity.class));
        } else if ("account".equals(host)) {
            context.startActivity(new Intent(context, AccountStatusActivity.class));
        } else {
            // app-specific links not handled here
            onUnknownLink(textView, url, host);
        }
    }

    /**
     * No-op by default; subclasses override it to react to app links with other hosts.
     */
    protected void onUnknownLink(TextView textView, String url, String host) {}

}
