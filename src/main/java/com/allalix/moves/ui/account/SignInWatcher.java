/*
 * Shared by both sign-in fields, so an edit in either one recomputes the done action from
 * canSubmit.
 */
package com.allalix.moves.ui.account;

import com.allalix.moves.ui.campaigns.SimpleTextWatcher;

class SignInWatcher extends SimpleTextWatcher {

    final SignInFragment fragment;

    SignInWatcher(SignInFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        fragment.doneAction.setEnabled(fragment.canSubmit());
    }
}
