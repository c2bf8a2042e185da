/*
 * Hides the clicked button and shows the progress bar before starting the password check;
 * ValidatePasswordTask reverses both when it finishes.
 */
package com.allalix.moves.ui.account;

import android.view.View;

class DeleteButtonClickListener implements View.OnClickListener {

    final DeleteAccountFragment fragment;

    DeleteButtonClickListener(DeleteAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        v.setVisibility(View.GONE);
        fragment.progressBar.setVisibility(View.VISIBLE);
        fragment.deleteAccount();
    }
}
