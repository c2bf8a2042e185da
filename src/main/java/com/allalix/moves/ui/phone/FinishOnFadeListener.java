/*
 * Runs once the fade animation ends. It switches the window to full screen with full dimming and
 * hides the action bar's home, logo and title. It then finishes and hides this activity and starts
 * the app's start intent with a fade-in transition.
 */
package com.allalix.moves.ui.phone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.app.ActionBar;
import android.view.WindowManager;

import com.allalix.moves.util.Intents;

class FinishOnFadeListener extends AnimatorListenerAdapter {

    final SimpleAccountActivity activity;
    final ActionBar actionBar;

    FinishOnFadeListener(SimpleAccountActivity activity, ActionBar actionBar) {
        this.activity = activity;
        this.actionBar = actionBar;
    }

    @Override
    public void onAnimationEnd(Animator animation) {

        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().setDimAmount(1.0f);

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        activity.finish();
        activity.setVisible(false);

        activity.startActivity(Intents.startIntent(activity));
        // overridePendingTransition applies to the startActivity call just before it. The new
        // screen fades in, and the exit animation of 0 means this one leaves with no animation.
        activity.overridePendingTransition(android.R.anim.fade_in, 0);
    }
}
