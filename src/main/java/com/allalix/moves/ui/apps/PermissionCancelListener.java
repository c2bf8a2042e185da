package com.allalix.moves.ui.apps;

import android.content.DialogInterface;

/**
 * Back on the permission dialog denies the request, like its negative button (onDialogConfirmed).
 */
class PermissionCancelListener implements DialogInterface.OnCancelListener {

    final AppPermissionDialogFragment fragment;

    PermissionCancelListener(AppPermissionDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (fragment.listener != null) {
            fragment.listener.onDialogConfirmed(fragment);
        }
    }
}
