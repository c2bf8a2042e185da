/*
 * Carries one strength score to the UI thread and applies it through the checker's fragment when
 * the posted runnable runs.
 */
package com.allalix.moves.ui.account;

class StrengthResultRunnable implements Runnable {

    final PasswordStrengthChecker owner;
    final int strength;

    StrengthResultRunnable(PasswordStrengthChecker owner, int strength) {
        this.owner = owner;
        this.strength = strength;
    }

    @Override
    public void run() {
        owner.fragment.showPasswordStrength(strength);
    }
}
