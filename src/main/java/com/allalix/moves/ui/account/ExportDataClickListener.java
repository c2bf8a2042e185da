/*
 * Opens the export page in whichever app handles ACTION_VIEW for the fixed export URI, and logs
 * the URI first when debug mode is on.
 */
package com.allalix.moves.ui.account;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.allalix.moves.log.Logger;

class ExportDataClickListener implements View.OnClickListener {

    final ExportDataFragment fragment;

    ExportDataClickListener(ExportDataFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // The URI is constant, and no account data is added to the intent here.
        Uri uri = Uri.parse("https://app.example/export");
        if (ExportDataFragment.DEBUG) {
            Logger.logDebug(ExportDataFragment.TAG, "Opening Uri " + uri);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        fragment.startActivity(intent);
    }
}
