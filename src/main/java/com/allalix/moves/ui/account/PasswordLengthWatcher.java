/*
 * After each password edit, refreshes the done action from canSubmit and then either shows the
 * empty-password hint or starts a strength check.
 */
package com.allalix.moves.ui.account;

import com.allalix.moves.R;
import com.allalix.moves.ui.campaigns.SimpleTextWatcher;

class PasswordLengthWatcher extends SimpleTextWatcher {

    final CreateAccountFragment fragment;

    PasswordLengthWatcher(CreateAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        fragment.doneAction.setEnabled(fragment.canSubmit());
        // validate password strength when it is long enough
        if (s.length() >= 6) {
            fragment.passwordValidator.validate(s.toString());
        } else {
            fragment.showMicrocopy(R.string.m_account_microcopy_account_password_empty);
        }
    }
}
