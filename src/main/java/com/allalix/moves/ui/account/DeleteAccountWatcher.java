/*
 * Keeps the delete-account button enabled only while the confirm field holds at least one
 * character, and rechecks after each edit.
 */
package com.allalix.moves.ui.account;

import com.allalix.moves.ui.campaigns.SimpleTextWatcher;

class DeleteAccountWatcher extends SimpleTextWatcher {

    final DeleteAccountFragment fragment;

    DeleteAccountWatcher(DeleteAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        fragment.deleteButton.setEnabled(fragment.confirmText.getText().toString().length() > 0);
    }
}
