/*
 * Shows a list of apps parsed from a JSON array in the fragment arguments, with a header and a
 * footer button that can't be selected. Apps given to setApps before onCreate builds the adapter
 * wait in pendingApps and are applied once it exists. onActivityCreated parses the argument, adds
 * the header and footer, then attaches the adapter. Tapping a row reports its AppInfo to the host
 * activity.
 */
package com.allalix.moves.ui.apps;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.allalix.moves.R;
import com.allalix.moves.appinfo.AppInfo;
import com.allalix.moves.ui.TrackedListFragment;
import com.allalix.moves.ui.campaigns.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class AppListFragment extends TrackedListFragment {

    AppsCallbacks listener;
    private AppsAdapter adapter;
    private JSONArray pendingApps;

    /**
     * The array is stored as its JSON string, and onActivityCreated parses it back.
     */
    public static AppListFragment newInstance(final JSONArray apps) {
        final AppListFragment instance = new AppListFragment();

        final Bundle arguments = new Bundle();
        arguments.putString("apps", apps.toString());

        instance.setArguments(arguments);
        return instance;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new AppsAdapter(getActivity());

        // in case apps were provided prior to the adapter being initialized
        if(pendingApps != null) {
            adapter.setItems(AppInfo.fromJsonArray(pendingApps));
            pendingApps = null;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Before onCreate the array is only stored and notifyChanges is ignored. Afterwards the items
     * are replaced, and the list is refreshed only when notifyChanges is true.
     */
    public void setApps(final JSONArray apps, final boolean notifyChanges) {
        if(adapter == null) {
            pendingApps = apps;
        } else {
            adapter.setItems(AppInfo.fromJsonArray(apps));

            if(notifyChanges) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Fails at attach time, before the superclass attaches, when the host can't receive app
        // callbacks.
        if(!(activity instanceof AppsCallbacks)) {
            throw new IllegalStateException("activity: " +
                    activity.getClass().getName() + " does not implement " + AppsCallbacks.class.getName());
        }

        listener = (AppsCallbacks)activity;
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the adapter with the old view; onActivityCreated sets it again on the new list.
        setListAdapter(null);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final String appsJsonStr = getArguments().getString("apps");

        // Malformed JSON aborts with an IllegalStateException carrying the raw string.
        // notifyChanges is false because the adapter is only set on the list after this.
        try {
            setApps(new JSONArray(appsJsonStr), false);
        } catch (final JSONException e) {
            throw new IllegalStateException("could not parse apps argument: " + appsJsonStr, e);
        }

        // Header and footer are added before setListAdapter, which older ListView versions
        // require.
        setupList();
        setListAdapter(adapter);
    }

    private void setupList() {
        final Context context = getActivity();
        final int padding = getResources().getDimensionPixelSize(R.dimen.m_horizontal_list_padding);

        View view;
        ListView listView = getListView();
        listView.setPadding(padding, 0, padding, 0);

        listView.setFooterDividersEnabled(false);

        // header
        view = createHeaderView(context);
        // With isSelectable false, the header row can't be clicked as an item.
        listView.addHeaderView(view, null, false);

        // footer
        view = createFooterView(context);
        listView.addFooterView(view, null, false);
    }

    private View createHeaderView(final Context context) {
        final View headerContainer = LayoutInflater.from(context).inflate(R.layout.m_snippet_apps_list_header, null);
        return headerContainer;
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // skip the header views to get the adapter index
        final int adjustedPosition = position - l.getHeaderViewsCount();
        // For example, with one header, list position 3 maps to adapter index 2.
        final AppInfo appInfo = (AppInfo)adapter.getItem(adjustedPosition);
        listener.onShowAppDetails(appInfo);
    }

    private View createFooterView(final Context context) {
        final ViewGroup footerContainer = (ViewGroup)UiUtils.inflate(context, R.layout.m_snippet_apps_list_footer, null, false);

        final Button pinButton = (Button)footerContainer.findViewById(R.id.m_button);
        pinButton.setOnClickListener(new FooterClickListener(this));

        return footerContainer;
    }

}
