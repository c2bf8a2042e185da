/*
 * Forwards a click on the delete button of the empty-account screen to the fragment's
 * onDeleteAccountClick callback.
 */
package com.allalix.moves.ui.account;

import android.view.View;

class DeleteAccountClickListener implements View.OnClickListener {

    final EmptyAccountFragment fragment;

    DeleteAccountClickListener(EmptyAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.callbacks.onDeleteAccountClick();
    }
}
