/*
 * Sends the deletion confirmation straight to the callbacks with a null password, because this
 * screen checks a typed phrase rather than credentials.
 */
package com.allalix.moves.ui.account;

import android.view.View;

class DeleteAnonymousClickListener implements View.OnClickListener {

    final DeleteAnonymousAccountFragment fragment;

    DeleteAnonymousClickListener(DeleteAnonymousAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // confirm the deletion and pass to parent
        fragment.callbacks.onPasswordValidatedForDataDeletion((String) null);
    }
}
