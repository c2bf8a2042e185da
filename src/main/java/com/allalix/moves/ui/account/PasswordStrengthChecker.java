/*
 * Adapts the strength validator to CreateAccountFragment by forwarding each strength result to
 * showPasswordStrength.
 */
package com.allalix.moves.ui.account;

import android.content.Context;

import com.allalix.moves.ui.widget.PasswordStrenghtValidator;

class PasswordStrengthChecker extends PasswordStrenghtValidator {

    final CreateAccountFragment fragment;

    PasswordStrengthChecker(CreateAccountFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    protected void onResult(String password, int strength) {
        // Posting through the microcopy view runs the update on the UI thread, whichever thread
        // delivers the result.
        fragment.microcopy.post(new StrengthResultRunnable(this, strength));
    }
}
