/*
 * On each edit to a watched field, recomputes whether the change button is enabled and clears
 * earlier errors on both new-password fields.
 */
package com.allalix.moves.ui.account;

import com.allalix.moves.ui.campaigns.SimpleTextWatcher;

class ChangePasswordWatcher extends SimpleTextWatcher {

    final ChangePasswordFragment fragment;

    ChangePasswordWatcher(ChangePasswordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        fragment.doneAction.setEnabled(fragment.canSubmit());
        fragment.newPasswordField.setError(null);
        fragment.newPasswordAgainField.setError(null);
    }
}
