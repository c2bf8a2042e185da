/*
 * Turns the permission dialog's deny button into the host's confirmed callback, the same report
 * its cancel listener gives.
 */
package com.allalix.moves.ui.apps;

import android.content.DialogInterface;

/**
 * Deny: reported like MessageDialogFragment's negative button (onDialogConfirmed).
 */
class PermissionNegativeListener implements DialogInterface.OnClickListener {

    final AppPermissionDialogFragment fragment;

    PermissionNegativeListener(AppPermissionDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Without a listener the click reports nothing.
        if (fragment.listener != null) {
            fragment.listener.onDialogConfirmed(fragment);
        }
    }
}
