/*
 * Forwards a click on the action bar's Done button to the form's onSubmit, which subclasses
 * override.
 */
package com.allalix.moves.ui.account;

import android.view.View;

class DoneClickListener implements View.OnClickListener {
    final AccountFormFragment owner;
    
    DoneClickListener(AccountFormFragment owner) {
        this.owner = owner;
    }
    
    public void onClick(View v) {
        owner.onSubmit();
    }
}
