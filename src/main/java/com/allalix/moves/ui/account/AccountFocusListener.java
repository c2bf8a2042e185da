/*
 * Passes every focus change on the account form to the fragment first. Then, only when the
 * password or email field loses focus, it runs that field's validation; gaining focus never
 * triggers validation.
 */
package com.allalix.moves.ui.account;

import android.view.View;

class AccountFocusListener implements View.OnFocusChangeListener {

    final CreateAccountFragment fragment;

    AccountFocusListener(CreateAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        fragment.onFieldFocusChanged(view, hasFocus);

        if(view == fragment.passwordField) {
            if(!hasFocus) {
                fragment.validatePassword();
            }
        } else if(view == fragment.emailField) {
            if(!hasFocus) {
                fragment.validateEmail();
            }
        }
    }
}
