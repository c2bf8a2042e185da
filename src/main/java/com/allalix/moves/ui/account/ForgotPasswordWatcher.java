/*
 * Passes each edit of the forgot-password email field to updateButton, so the send action follows
 * whether the field is empty.
 */
package com.allalix.moves.ui.account;

import com.allalix.moves.ui.campaigns.SimpleTextWatcher;

class ForgotPasswordWatcher extends SimpleTextWatcher {

    final ForgotPasswordFragment fragment;

    ForgotPasswordWatcher(ForgotPasswordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        fragment.updateButton(s);
    }
}
