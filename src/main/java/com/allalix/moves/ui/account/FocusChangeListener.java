/*
 * Runs SignInFragment's email check when the email field loses focus; focus gains and events from
 * any other view are ignored.
 */
package com.allalix.moves.ui.account;

import android.view.View;

class FocusChangeListener implements View.OnFocusChangeListener {

    final SignInFragment fragment;

    FocusChangeListener(SignInFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // validate email only when the focus is lost
        if (v == fragment.emailField && !hasFocus) {
            fragment.validateEmail();
        }
    }
}
