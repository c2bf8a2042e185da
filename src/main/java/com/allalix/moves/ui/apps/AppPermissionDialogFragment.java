/*
 * Asks the user to approve an app's requested permissions in an alert dialog showing the app name,
 * developer and a scope description. newInstance merges caller extras with the three strings into
 * the arguments, onCreate reads them back, and onCreateDialog builds the view. Button and cancel
 * outcomes go to listener objects built with this fragment. The host activity must implement
 * DialogCallbacks.
 */
package com.allalix.moves.ui.apps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.R;
import com.allalix.moves.appinfo.AppInfo;
import com.allalix.moves.log.Logger;
import com.allalix.moves.ui.DialogCallbacks;

public class AppPermissionDialogFragment extends DialogFragment {

    private static final String TAG = Logger.tagFor(AppPermissionDialogFragment.class);
    private static final boolean DEBUG = DeepLinks.debugMode;

    DialogCallbacks listener;
    private String appName;
    private String developerName;
    private String permissions;

    @Override
    public void onAttach(Activity activity) {
        if (!(activity instanceof DialogCallbacks)) {
            throw new IllegalStateException("activity " + activity.getClass().getName() + " must implememnt " + DialogCallbacks.class.getName());
        }
        super.onAttach(activity);

        this.listener = (DialogCallbacks)activity;
    }

    @Override
    public void onDetach() {
        // Cleared on detach so the fragment no longer points at the departed activity.
        this.listener = null;
        super.onDetach();
    }

    /**
     * Extras are copied first, so the three named keys overwrite any same-named extras. Null
     * extras just start an empty bundle.
     */
    public static AppPermissionDialogFragment newInstance(final String appName, final String developerName, final String permissions, final Bundle extras) {
        final AppPermissionDialogFragment instance = new AppPermissionDialogFragment();

        final Bundle arguments;
        if(extras != null) {
            arguments = new Bundle(extras);
        } else {
            arguments = new Bundle();
        }

        arguments.putString("appName", appName);
        arguments.putString("developerName", developerName);
        arguments.putString("permissions", permissions);

        instance.setArguments(arguments);
        return instance;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle arguments = getArguments();
        this.appName = arguments.getString("appName");
        this.developerName = arguments.getString("developerName");
        this.permissions = arguments.getString("permissions");
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Context context = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // allow back press clicks
        builder.setCancelable(true);

        final PermissionDialogView content = new PermissionDialogView(context);
        content.appNameView.setText(getString(R.string.m_apps_permission_dialog_app_name, appName));
        content.developerNameView.setText(getString(R.string.m_apps_permission_dialog_develper_name, developerName));

        // 0 -> the default case
        final int scope = AppInfo.parseScope(permissions);
        // The scope number picks a string resource by name; for example, scope 2 looks up
        // m_apps_permission_scope_2. getIdentifier returns 0 when no such resource exists.
        final String scopeResName = "m_apps_permission_scope_" + scope;
        final int scopeResId = getResources().getIdentifier(scopeResName, "string", context.getPackageName());

        // show default scope contents if invalid scope
        final String scopeMessage = getResources().getString(scopeResId == 0 ? R.string.m_apps_permission_scope_0 : scopeResId);
        content.scopeView.setText(scopeMessage);

        builder.setTitle(R.string.m_apps_permission_dialog_title);
        builder.setView(content);

        // Each button listener is given this fragment, and the cancel listener set below gets it
        // too.
        builder.setPositiveButton(R.string.m_apps_permissions_dialog_positive_button, new PermissionPositiveListener(this));
        builder.setNegativeButton(R.string.m_dialog_button_cancel, new PermissionNegativeListener(this));
        builder.setOnCancelListener(new PermissionCancelListener(this));

        final Dialog dialog = builder.create();
        return dialog;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // DialogFragment replaces the dialog's own cancel listener, so back is reported from here.
        super.onCancel(dialog);
        // Back presses are reported through the same listener class the builder was given.
        new PermissionCancelListener(this).onCancel(dialog);
    }
}
