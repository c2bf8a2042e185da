/*
 * Forwards a click on the action bar's Cancel button to the form's onCancel.
 */
package com.allalix.moves.ui.account;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final AccountFormFragment owner;
    
    CancelClickListener(AccountFormFragment owner) {
        this.owner = owner;
    }
    
    public void onClick(View v) {
        owner.onCancel();
    }
}
