/*
 * Waits for the view's first global layout, then asks StartActivity to position the logo once
 * sizes are known.
 */
package com.allalix.moves.ui.phone;

import android.view.View;
import android.view.ViewTreeObserver;

import com.allalix.moves.ui.campaigns.UiUtils;

class StartLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final StartActivity activity;
    final View view;

    StartLayoutListener(StartActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {

        // The listener is removed first, so any layout passes caused by positioning do not call it
        // again.
        UiUtils.removeLayoutListener(view, this);
        activity.positionLogo();
    }
}
