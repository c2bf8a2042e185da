/*
 * Backs the approved-apps list: setItems swaps in the caller's list, and the list reads rows
 * through getCount and getView. The adapter keeps no state beyond that list.
 */
package com.allalix.moves.ui.apps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.allalix.moves.R;
import com.allalix.moves.appinfo.AppInfo;

import java.util.ArrayList;

/**
 * One row per approved app: its name and the company behind it.
 */
public class AppsAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private ArrayList<AppInfo> items = new ArrayList<AppInfo>();

    public AppsAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the rows; the caller decides when to notify the list.
     */
    public void setItems(ArrayList<AppInfo> items) {
        // Stores the caller's list itself, so later changes the caller makes to it show up in the
        // rows.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids are only stable while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as is; only its two texts are replaced below.
        if (view == null) {
            view = inflater.inflate(R.layout.m_snippet_apps_list_item, parent, false);
        }
        AppInfo appInfo = items.get(position);
        ((TextView) view.findViewById(R.id.m_name)).setText(appInfo.getName());
        ((TextView) view.findViewById(R.id.m_company)).setText(appInfo.getCompany());
        return view;
    }

}
