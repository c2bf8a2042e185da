/*
 * Forwards a click on the delete-account button to the host activity's onDeleteAccountClick
 * through the fragment's callbacks, with no confirmation step in this class.
 */
package com.allalix.moves.ui.account;

import android.view.View;

class DeleteAccountButtonListener implements View.OnClickListener {
    final AccountActionsFragment fragment;

    DeleteAccountButtonListener(AccountActionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.callbacks.onDeleteAccountClick();
    }
}
