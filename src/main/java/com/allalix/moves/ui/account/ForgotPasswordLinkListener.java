/*
 * On a click of the forgot-password link, passes the email typed so far, under emailExtraKey, to
 * the host's openSimpleAccount.
 */
package com.allalix.moves.ui.account;

import android.os.Bundle;
import android.view.View;

class ForgotPasswordLinkListener implements View.OnClickListener {
    final AccountFormFragment owner;

    ForgotPasswordLinkListener(AccountFormFragment owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        // A capacity of 1 fits the single entry.
        Bundle args = new Bundle(1);
        args.putString(AccountBaseFragment.emailExtraKey, owner.getEmail());
        owner.callbacks.openSimpleAccount(args);
    }
}
