package com.allalix.moves.ui.account;

import com.allalix.moves.ui.campaigns.SimpleTextWatcher;

/**
 * The done button needs both checks to pass, and any edit clears an earlier email error.
 */
class FormValidationWatcher extends SimpleTextWatcher {

    final CreateAccountFragment fragment;

    FormValidationWatcher(CreateAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // clear a previous email error
        if (fragment.emailField.getError() != null) {
            fragment.emailField.setError(null);
        }
        // enable the button only when both checks pass
        fragment.doneAction.setEnabled(fragment.isPasswordDifferent() && fragment.isEmailValid());
    }
}
