/*
 * When the hide animation ends, sets the animated view to GONE. It then asks StartActivity to show
 * the summary, passing along the finishLoading flag given at construction.
 */
package com.allalix.moves.ui.phone;

import android.view.View;
import android.view.animation.Animation;

import com.allalix.moves.util.AnimationEndListener;

class HideViewAnimationListener extends AnimationEndListener {

    final StartActivity activity;
    final View view;
    final boolean finishLoading;

    HideViewAnimationListener(StartActivity activity, View view, boolean finishLoading) {
        this.activity = activity;
        this.view = view;
        this.finishLoading = finishLoading;
    }

    @Override
    public void onAnimationEnd(Animation animation) {

        view.setVisibility(View.GONE);
        activity.showSummary(false, true, finishLoading);
    }
}
