/*
 * Forwards a click on the sign-out button to the host activity's onSignOutClick through the
 * fragment's callbacks.
 */
package com.allalix.moves.ui.account;

import android.view.View;

class SignOutClickListener implements View.OnClickListener {
    final AccountActionsFragment fragment;

    SignOutClickListener(AccountActionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.callbacks.onSignOutClick();
    }
}
