/*
 * Maps the share dialog's choice to startShare. Item 0 (summary) passes false and item 1 (summary
 * and storyline) passes true; any other index only dismisses. The dialog is dismissed after every
 * click.
 */
package com.allalix.moves.ui.phone;

import android.content.DialogInterface;

class ShareOptionClickListener implements DialogInterface.OnClickListener {

    final ShareOptionsDialogFragment dialog;

    ShareOptionClickListener(ShareOptionsDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

        switch (i) {
            case 0:
                dialog.activity.startShare(false);
                break;
            case 1:
                dialog.activity.startShare(true);
                break;
        }

        dialog.dismiss();
    }
}
