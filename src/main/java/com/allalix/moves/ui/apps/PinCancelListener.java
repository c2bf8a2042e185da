/*
 * Turns the PIN dialog's cancel button into the host's confirmed callback, so the host treats it
 * as a refusal.
 */
package com.allalix.moves.ui.apps;

import android.content.DialogInterface;

/**
 * Cancel: reported like MessageDialogFragment's negative button (onDialogConfirmed).
 */
class PinCancelListener implements DialogInterface.OnClickListener {

    final PinInputDialogFragment fragment;

    PinCancelListener(PinInputDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Without a listener the cancel reports nothing.
        if (fragment.listener != null) {
            fragment.listener.onDialogConfirmed(fragment);
        }
    }
}
