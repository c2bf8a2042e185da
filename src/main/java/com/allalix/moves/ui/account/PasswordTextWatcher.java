/*
 * Recomputes whether Done is enabled on every edit of the password field, using the same form and
 * email checks as the email watcher; unlike that watcher, it leaves error markers alone.
 */
package com.allalix.moves.ui.account;

import com.allalix.moves.ui.campaigns.SimpleTextWatcher;

class PasswordTextWatcher extends SimpleTextWatcher {
    final ChangeEmailFragment fragment;

    PasswordTextWatcher(ChangeEmailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        fragment.doneAction.setEnabled(fragment.isFormValid() && fragment.isEmailValid());
    }
}
