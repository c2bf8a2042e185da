/*
 * Opens SignInActivity for a result with request code 1, which sets it apart from the tutorial
 * request started with code 2.
 */
package com.allalix.moves.ui.phone;

import android.content.Intent;
import android.view.View;

class SignInClickListener implements View.OnClickListener {

    final StartActivity activity;

    SignInClickListener(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

        Intent intent = new Intent(activity, SignInActivity.class);

        activity.startActivityForResult(intent, 1);
    }
}
