/*
 * Hosts a single account fragment, chosen at launch by the class name stored in the intent, and
 * reacts to what it reports. Password and email changes end with a long toast and finish().
 * Account deletion runs in steps: onPasswordValidatedForDataDeletion keeps the email and shows a
 * confirmation dialog tagged "deleteAccountFragment". When that dialog is dismissed, a
 * non-cancelable progress dialog appears and deletion continues either through accountManager or
 * through DeleteAccountTask with the kept email. A network error from the account layer dismisses
 * that progress dialog, and showFadeOverlay relies on contentLayout, which onCreate sets.
 */
package com.allalix.moves.ui.phone;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.log.Logger;
import com.allalix.moves.ui.MessageDialogFragment;
import com.allalix.moves.ui.campaigns.UiUtils;
import com.allalix.moves.ui.account.DeleteAccountFragment;
import com.allalix.moves.ui.account.DeleteAnonymousAccountFragment;
import com.allalix.moves.ui.account.ExportDataFragment;

public class SimpleAccountActivity extends BaseAccountActivity
{
    static final boolean debug = DeepLinks.debugMode;
    static final String tag = Logger.tagFor(SimpleAccountActivity.class);

    /**
     * Email passed to onPasswordValidatedForDataDeletion, kept until the confirmation dialog is
     * dismissed so that DeleteAccountTask can receive it.
     */
    private String email;
    private FrameLayout contentLayout;

    /**
     * Shown while deletion runs and set only in onDialogDismissed, so it is still null if
     * onAccountNetworkError arrives before any deletion started.
     */
    ProgressDialog progressDialog;

    /**
     * The fragment's fully qualified name goes under "fragmentClass" for onCreate to resolve.
     * Because args are merged afterwards, a "fragmentClass" key inside args would replace it.
     */
    public static Intent createIntent(Context context, Class<?> clazz, Bundle args)
    {
        return new Intent(context, SimpleAccountActivity.class)
            .putExtra("fragmentClass", clazz.getName())
            .putExtras(args);
    }

    @Override
    public void onChangePasswordCompleted()
    {
        Toast.makeText(
            this, R.string.m_account_change_password_completed_msg, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onChangeEmailCompleted()
    {
        Toast.makeText(
            this, R.string.m_account_change_email_completed_msg, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onDialogDismissed(DialogFragment dialog)
    {
        if ("deleteAccountFragment".equals(dialog.getTag())) {
            // The last two arguments make the dialog indeterminate and not cancelable, so the user
            // cannot back out once deletion has begun.
            progressDialog = ProgressDialog.show(this,
                getString(R.string.m_account_delete_progress_dialog_title),
                getString(R.string.m_account_delete_progress_dialog_message),
                true,
                false);

            // Unregistered profiles take the local path in deleteAccount. Registered profiles run
            // DeleteAccountTask on the serial executor, so it queues behind any other AsyncTask
            // using that executor.
            if (!ProfileStore.getInstance(this).isRegistered()) {
                deleteAccount();
            } else {
                new DeleteAccountTask(this, this, email).executeOnExecutor(
                    AsyncTask.SERIAL_EXECUTOR);
            }
        } else {
            // Dialogs with any other tag keep the base class behaviour.
            super.onDialogDismissed(dialog);
        }
    }

    @Override
    public void onDialogConfirmed(DialogFragment dialog)
    {
        // For this tag the deletion steps start from onDialogDismissed, so confirmation adds
        // nothing here.
        if ("deleteAccountFragment".equals(dialog.getTag())) {
            // do nothing
        }
    }

    @Override
    public void onPasswordValidatedForDataDeletion(final String email)
    {
        this.email = email;

        DialogFragment deleteDialog = MessageDialogFragment.newDialog(
            getString(R.string.m_account_delete_dialog_title),
            getString(R.string.m_account_delete_dialog_message),
            getString(R.string.m_account_delete_dialog_confirm),
            getString(R.string.m_dialog_button_cancel),
            true,
            null);

        // This tag must match the string checked in onDialogDismissed, or the deletion steps never
        // run.
        deleteDialog.show(getSupportFragmentManager(), "deleteAccountFragment");
    }

    @Override
    public void onAccountNetworkError()
    {
        // Closes the deletion progress dialog, if any, before the base class handles the error, so
        // the dialog does not stay up after the failure.
        UiUtils.dismissSafely(progressDialog);
        super.onAccountNetworkError();
    }

    final void deleteAccount()
    {
        accountManager.registerCallback(new SignOutCallback(this));
    }

    /**
     * Adds a full-size black view at alpha 0 over the content and gives the action bar a black
     * background at alpha 0. It then animates both to opaque together over 250 ms: the overlay
     * uses a float alpha from 0 to 1, and the drawable uses an int from 0 to 255.
     * FinishOnFadeListener receives the end of the animation.
     */
    final void showFadeOverlay()
    {
        final ActionBar actionBar = getSupportActionBar();

        View overlay = new View(this);
        overlay.setBackgroundColor(Color.BLACK);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.setAlpha(0);
        contentLayout.addView(overlay);

        final ColorDrawable actionBarBackground = new ColorDrawable(Color.BLACK);
        actionBarBackground.setAlpha(0);
        actionBar.setBackgroundDrawable(actionBarBackground);

        // animate to black
        ObjectAnimator fadeOverlay = ObjectAnimator.ofFloat(overlay, "alpha", 0, 1);
        ObjectAnimator fadeBar = ObjectAnimator.ofInt(actionBarBackground, "alpha", 0, 0xFF);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(fadeOverlay, fadeBar);
        set.setDuration(250);

        set.addListener(new FinishOnFadeListener(this, actionBar));

        set.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Kept for showFadeOverlay, which adds its overlay to this layout.
        contentLayout = ((FrameLayout)findViewById(R.id.content));

        Intent i = getIntent();
        String fragmentCls = i.getStringExtra("fragmentClass");
        try {
            // A name that cannot be loaded becomes an IllegalArgumentException, so a bad intent
            // ends the activity with an exception instead of showing an empty screen.
            Class<?> clazz = Class.forName(fragmentCls);
            // These three screens resize the window for the soft keyboard and start with the
            // keyboard hidden.
            if (clazz == DeleteAccountFragment.class
                || clazz == DeleteAnonymousAccountFragment.class
                || clazz == ExportDataFragment.class) {
                getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }

            // The class's simple name serves as the fragment tag.
            showFragment(clazz.getSimpleName(), clazz, false);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(
                "could not create account fragment from: " + fragmentCls);
        }
    }
}
