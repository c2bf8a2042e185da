package com.allalix.moves.ui.apps;

import android.content.DialogInterface;

/**
 * OK: reported like MessageDialogFragment's positive button (onDialogDismissed); the host reads getPin().
 */
class PinConfirmListener implements DialogInterface.OnClickListener {

    final PinInputDialogFragment fragment;

    PinConfirmListener(PinInputDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (fragment.listener != null) {
            fragment.listener.onDialogDismissed(fragment);
        }
    }
}
