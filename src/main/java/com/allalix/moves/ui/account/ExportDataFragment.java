/*
 * Builds the export-data screen: it sets the action bar title, inflates the layout and wires its
 * single button to ExportDataClickListener, which opens the export page.
 */
package com.allalix.moves.ui.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.R;
import com.allalix.moves.log.Logger;

public class ExportDataFragment extends AccountBaseFragment {

    /**
     * Read by ExportDataClickListener to decide whether to log the URI, and used with TAG to tag
     * that log line.
     */
    static final boolean DEBUG = DeepLinks.debugMode;
    static final String TAG = Logger.tagFor(ExportDataFragment.class);

    protected TextView subtitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActionBarCompat().setTitle(R.string.m_account_export_data_title);
        View root = inflater.inflate(R.layout.m_fragment_export_data, container, false);
        root.findViewById(R.id.m_button_export_data_url).setOnClickListener(new ExportDataClickListener(this));
        subtitle = (TextView) root.findViewById(R.id.m_subtitle);
        return root;
    }
}
