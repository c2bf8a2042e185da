/*
 * Checks the email when the email field loses focus, so a bad address gets its error marker as
 * soon as the user leaves the field.
 */
package com.allalix.moves.ui.account;

import android.view.View;

class EmailFocusChangeListener implements View.OnFocusChangeListener {
    final ChangeEmailFragment fragment;

    EmailFocusChangeListener(ChangeEmailFragment fragment) {
        this.fragment = fragment;
    }

    public void onFocusChange(View v, boolean focus) {
        if (v == fragment.emailField && !focus) {
            fragment.validateEmail();
        }
    }
}
