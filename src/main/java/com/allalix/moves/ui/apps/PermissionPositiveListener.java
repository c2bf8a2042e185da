/*
 * Turns the permission dialog's approve button into the host's dismissed callback, the opposite of
 * the deny and cancel reports.
 */
package com.allalix.moves.ui.apps;

import android.content.DialogInterface;

/**
 * Approve: reported like MessageDialogFragment's positive button (onDialogDismissed).
 */
class PermissionPositiveListener implements DialogInterface.OnClickListener {

    final AppPermissionDialogFragment fragment;

    PermissionPositiveListener(AppPermissionDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Without a listener the approval reports nothing.
        if (fragment.listener != null) {
            fragment.listener.onDialogDismissed(fragment);
        }
    }
}
