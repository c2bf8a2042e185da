/*
 * On click, puts the email typed in the SignInFragment into a bundle under emailExtraKey and asks
 * the host, through the callbacks, to open the simple account screen.
 */
package com.allalix.moves.ui.account;

import android.os.Bundle;
import android.view.View;

class EmailSubmitClickListener implements View.OnClickListener {
    final SignInFragment owner;

    EmailSubmitClickListener(SignInFragment owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        Bundle args = new Bundle();
        args.putString(AccountBaseFragment.emailExtraKey, owner.getEmail());
        owner.callbacks.openSimpleAccount(args);
    }
}
