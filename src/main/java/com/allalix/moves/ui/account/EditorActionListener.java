/*
 * Submits an account form from the keyboard's send action or the Enter key, but only while the
 * form's Done button is enabled.
 */
package com.allalix.moves.ui.account;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.allalix.moves.log.Logger;

class EditorActionListener implements TextView.OnEditorActionListener {
    final AccountFormFragment owner;

    EditorActionListener(AccountFormFragment owner) {
        this.owner = owner;
    }

    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (AccountFormFragment.debugEnabled) {
            Logger.logDebug(AccountFormFragment.TAG, "onEditorAction, actionId: " + actionId + ", event: " + event);
        }
        // Either condition triggers: the IME send action, which can arrive with a null event, or a
        // hardware Enter key.
        if (actionId == EditorInfo.IME_ACTION_SEND || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            // For a key event only the key-down submits, so one Enter press does not submit twice.
            if (owner.doneAction.isEnabled() && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                owner.onSubmit();
            }
            // Returning true consumes the action even when nothing was submitted.
            return true;
        }
        return false;
    }
}
