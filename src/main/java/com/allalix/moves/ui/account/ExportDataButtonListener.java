/*
 * Forwards a click on the export-data button to the host activity's onExportDataClick through the
 * fragment's callbacks.
 */
package com.allalix.moves.ui.account;

import android.view.View;

class ExportDataButtonListener implements View.OnClickListener {
    final AccountActionsFragment fragment;

    ExportDataButtonListener(AccountActionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.callbacks.onExportDataClick();
    }
}
