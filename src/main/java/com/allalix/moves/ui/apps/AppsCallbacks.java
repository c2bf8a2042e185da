package com.allalix.moves.ui.apps;

import android.net.Uri;

import com.allalix.moves.appinfo.AppInfo;

/**
 * Implemented by the activities hosting the connected apps fragments (AppListFragment,
 * ApprovedAppInfoFragment).
 */
public interface AppsCallbacks {

    /**
     * The user asked to browse the catalogue of all apps.
     */
    public void onShowAllApps();

    /**
     * The user picked one approved app from the list.
     */
    public void onShowAppDetails(AppInfo appInfo);

    /**
     * An app's info page asked to withdraw the app's access; the uri carries client_id and token.
     */
    public void onDeauthorizeApp(Uri appUri);

}
