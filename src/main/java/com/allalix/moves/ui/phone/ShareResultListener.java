/*
 * Receives share task callbacks for SummaryActivity, and both methods work on the activity's
 * recordsLoader field. onCompleted shows a progress dialog unless the task was canceled.
 * onUriReady dismisses that dialog, then either opens a share chooser for the image at the uri or
 * shows an error toast. It ends by clearing the activity's share session.
 */
package com.allalix.moves.ui.phone;

import android.net.Uri;
import android.support.v4.app.ShareCompat.IntentBuilder;
import android.widget.Toast;

import com.allalix.moves.R;
import com.allalix.moves.log.Logger;
import com.allalix.moves.util.TaskCallback;

class ShareResultListener implements TaskCallback {

    final SummaryActivity activity;

    ShareResultListener(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onUriReady(Uri uri) {

        // The null check covers the case where no progress dialog was ever created.
        if (activity.recordsLoader != null) {
            activity.recordsLoader.dismiss();
        }
        if (uri != null) {
            final IntentBuilder builder = IntentBuilder.from(activity);
            if (SummaryActivity.debug) {
                Logger.logDebug(SummaryActivity.logTag, "sharing stream via uri: " + uri);
            }
            builder.addStream(uri);
            builder.setChooserTitle(R.string.m_share_chooser_title);
            builder.setSubject(activity.getString(R.string.m_share_title));
            builder.setType("image/*");
            builder.setText(activity.getString(R.string.m_share_text));
            // Request code 1 lets the activity recognize the chooser's result.
            activity.startActivityForResult(builder.createChooserIntent(), 1);
        } else {
            Toast.makeText(activity, R.string.m_share_error, Toast.LENGTH_LONG).show();
        }

        // Cleared on both paths, whether or not a uri came back.
        activity.shareSession = null;
    }

    @Override
    public void onCompleted(boolean canceled) {

        if (!canceled) {
            activity.recordsLoader = new ShareProgressDialogFragment();
            activity.recordsLoader.setActivity(activity);
            activity.recordsLoader.show(activity.getSupportFragmentManager(), null);
        }
    }
}
