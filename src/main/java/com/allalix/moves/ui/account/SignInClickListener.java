/*
 * Forwards a click on the sign-in button of the empty-account screen to the fragment's
 * onSignInClick callback.
 */
package com.allalix.moves.ui.account;

import android.view.View;

class SignInClickListener implements View.OnClickListener {

    final EmptyAccountFragment fragment;

    SignInClickListener(EmptyAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.callbacks.onSignInClick();
    }
}
