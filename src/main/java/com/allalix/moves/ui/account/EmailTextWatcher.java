/*
 * Recomputes whether Done is enabled on every edit of the email field, and clears the field's
 * error marker once the user types again.
 */
package com.allalix.moves.ui.account;

import com.allalix.moves.ui.campaigns.SimpleTextWatcher;

class EmailTextWatcher extends SimpleTextWatcher {
    final ChangeEmailFragment fragment;

    EmailTextWatcher(ChangeEmailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Both checks must pass: a valid email with an empty password on a valid account still
        // leaves Done disabled.
        fragment.doneAction.setEnabled(fragment.isFormValid() && fragment.isEmailValid());
        if (fragment.emailField.getError() != null) {
            fragment.emailField.setError(null);
        }
    }
}
