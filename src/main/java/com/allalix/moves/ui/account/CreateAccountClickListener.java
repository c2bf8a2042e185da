/*
 * Forwards a click on the create button of the empty-account screen to the fragment's
 * onCreateClick callback and does nothing else.
 */
package com.allalix.moves.ui.account;

import android.view.View;

class CreateAccountClickListener implements View.OnClickListener {

    final EmptyAccountFragment fragment;

    CreateAccountClickListener(EmptyAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.callbacks.onCreateClick();
    }
}
