package com.allalix.moves.ui.apps;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allalix.moves.R;

/**
 * Content of the app permission dialog: the app, its developer and the data it asks for.
 */
class PermissionDialogView extends LinearLayout {

    final TextView appNameView;
    final TextView developerNameView;
    final TextView scopeView;

    PermissionDialogView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.m_view_apps_permission_dialog, this, true);
        appNameView = (TextView) findViewById(R.id.m_app_name);
        developerNameView = (TextView) findViewById(R.id.m_developer_name);
        scopeView = (TextView) findViewById(R.id.m_scope);
    }
}
