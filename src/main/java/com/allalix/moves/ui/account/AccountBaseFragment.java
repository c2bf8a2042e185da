/*
 * Shared base for the account screens. On attach it binds the host activity as the callbacks
 * target and obtains the profile and account stores that subclasses and their tasks read. It also
 * gives access to the support action bar and builds a formatted history-length label.
 */
package com.allalix.moves.ui.account;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.ActionBar;

import com.allalix.moves.AccountManager;
import com.allalix.moves.AppConfig;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.ui.TrackedFragment;
import com.allalix.moves.ui.phone.MovesFragmentActivity;
import com.allalix.moves.util.ResourceUtils;

public class AccountBaseFragment extends TrackedFragment {
    /**
     * Bundle key that listeners use to pass the typed email to openSimpleAccount.
     */
    public static final String emailExtraKey = AppConfig.extraKey("EMAIL");

    protected AccountCallbacks callbacks;

    protected ProfileStore accountManager;
    protected AccountManager credentialStore;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with IllegalStateException if the host does not implement
            // AccountCallbacks, since every click listener reaches the host through callbacks.
            callbacks = (AccountCallbacks) activity;
        } catch (ClassCastException e) {
            throw new IllegalStateException(activity + " must implement " + AccountCallbacks.class.getName());
        }
        accountManager = ProfileStore.getInstance(activity);
        credentialStore = AccountManager.create(activity);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected ActionBar getActionBarCompat() {
        // Assumes the host is a MovesFragmentActivity; any other host throws ClassCastException
        // here.
        return ((MovesFragmentActivity)getActivity()).getSupportActionBar();
    }
    
    protected String formatUnitLabel(Context context) {
        final ProfileStore store = ProfileStore.getInstance(context);
        // The weeks since start are handed to ResourceUtils, which turns the count into display
        // text.
        final int weeks = store.getWeeksSinceStart();
        return ResourceUtils.formatHistoryLength(context.getResources(), weeks);
    }
}
