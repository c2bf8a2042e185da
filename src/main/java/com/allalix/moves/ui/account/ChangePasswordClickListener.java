/*
 * Forwards a click on the change-password button to the host activity's onChangePasswordClick
 * through the fragment's callbacks.
 */
package com.allalix.moves.ui.account;

import android.view.View;

class ChangePasswordClickListener implements View.OnClickListener {
    final AccountActionsFragment fragment;

    ChangePasswordClickListener(AccountActionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override public void onClick(View v) {
        fragment.callbacks.onChangePasswordClick();
    }
}
