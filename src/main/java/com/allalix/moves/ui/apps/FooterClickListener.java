package com.allalix.moves.ui.apps;

import android.view.View;

/**
 * The list footer's button opens the catalogue of all apps.
 */
class FooterClickListener implements View.OnClickListener {

    final AppListFragment fragment;

    FooterClickListener(AppListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.listener.onShowAllApps();
    }
}
