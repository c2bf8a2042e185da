/*
 * Opens the simple account screen with the stored email under emailExtraKey, the key
 * ForgotPasswordFragment reads from its activity intent to prefill its field.
 */
package com.allalix.moves.ui.account;

import android.os.Bundle;
import android.view.View;

class ForgotPasswordClickListener implements View.OnClickListener {

    final DeleteAccountFragment fragment;

    ForgotPasswordClickListener(DeleteAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Bundle args = new Bundle();
        args.putString(AccountBaseFragment.emailExtraKey, fragment.credentialStore.getEmail());
        fragment.callbacks.openSimpleAccount(args);
    }
}
