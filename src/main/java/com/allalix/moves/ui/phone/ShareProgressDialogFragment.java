/*
 * Shows a cancelable, indeterminate progress dialog while a share is being prepared. Cancelling it
 * dismisses the fragment and calls stopShare on the summary activity.
 */
package com.allalix.moves.ui.phone;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.allalix.moves.R;

/**
 * show simple static progress dialog
 */
public class ShareProgressDialogFragment extends DialogFragment {

    /**
     * Null until setActivity is called; onCancel then falls back to getActivity when that is a
     * SummaryActivity.
     */
    private SummaryActivity activity;

    /**
     * Used when the dialog is canceled, since onCancel calls stopShare on it.
     */
    public void setActivity(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ProgressDialog dialog = new ProgressDialog(getActivity());

        dialog.setTitle(R.string.m_share_progress_title);
        dialog.setMessage(getString(R.string.m_share_progress_message));
        dialog.setIndeterminate(true);
        // Cancelling, for example with back, goes through onCancel below, which stops the share.
        dialog.setCancelable(true);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Dismissed first, so the dialog goes away even when no activity can be found.
        this.dismiss();
        if (this.activity == null && getActivity() instanceof SummaryActivity) {
            this.activity = (SummaryActivity) getActivity();
        }
        // When neither source gives a SummaryActivity, cancelling only dismisses the dialog.
        if (this.activity != null) {
            this.activity.stopShare();
        }
    }
}
