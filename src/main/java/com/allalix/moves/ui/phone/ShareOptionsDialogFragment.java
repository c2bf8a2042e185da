/*
 * Shows a titled dialog with two single-choice share options: summary only, or summary with
 * storyline. The pick goes to ShareOptionClickListener, which calls back into the activity given
 * through setActivity.
 */
package com.allalix.moves.ui.phone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.allalix.moves.R;

public class ShareOptionsDialogFragment extends DialogFragment {

    /**
     * Read directly by ShareOptionClickListener, so it must be set before an option is clicked.
     */
    SummaryActivity activity;

    public void setActivity(SummaryActivity activity) {

        this.activity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String[] items = new String[] {
                getString(R.string.m_share_select_dialog_opt_summary),
                getString(R.string.m_share_select_dialog_opt_summary_and_storyline)
        };

        // A checked index of -1 starts with no item selected, so any tap is a new choice.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.m_share_select_dialog_title)
                .setSingleChoiceItems(items, -1, new ShareOptionClickListener(this))
                .create();
    }
}
