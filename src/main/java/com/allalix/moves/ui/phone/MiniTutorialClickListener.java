/*
 * Opens MiniTutorialActivity for a result with request code 2, which sets it apart from the
 * sign-in request started with code 1.
 */
package com.allalix.moves.ui.phone;

import android.content.Intent;
import android.view.View;

class MiniTutorialClickListener implements View.OnClickListener {

    final StartActivity activity;

    MiniTutorialClickListener(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

        Intent intent = new Intent(activity, MiniTutorialActivity.class);

        activity.startActivityForResult(intent, 2);
    }
}
