/*
 * Animator listener that, when an exit animation ends, makes the activity window fullscreen and
 * fully dimmed and hides the action bar's home icon, logo and title. It then finishes the activity
 * and starts the start intent with a fade-in.
 */
package com.allalix.moves.ui.phone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.app.ActionBar;
import android.view.WindowManager;

import com.allalix.moves.util.Intents;

class AccountStatusExitListener extends AnimatorListenerAdapter {

    final AccountStatusActivity activity;
    final ActionBar actionBar;

    AccountStatusExitListener(AccountStatusActivity activity, ActionBar actionBar) {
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

        // finish() only schedules teardown, so the calls below still run on this activity;
        // setVisible(false) hides its window right away.
        activity.finish();
        activity.setVisible(false);

        activity.startActivity(Intents.startIntent(activity));
        activity.overridePendingTransition(android.R.anim.fade_in, 0);
    }

}
