/*
 * Re-evaluates the delete button after each edit with the same exact, case-sensitive phrase test
 * as DeleteAnonymousAccountFragment.onResume, so the two must change together.
 */
package com.allalix.moves.ui.account;

import com.allalix.moves.ui.campaigns.SimpleTextWatcher;

class DeleteAnonymousWatcher extends SimpleTextWatcher {

    final DeleteAnonymousAccountFragment fragment;

    DeleteAnonymousWatcher(DeleteAnonymousAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // enable the button if the text matches "Delete my data"
        fragment.deleteButton.setEnabled("Delete my data".equals(fragment.confirmText.getText().toString()));
    }
}
