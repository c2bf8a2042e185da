/*
 * Shows the signed-in account's name and a history-length subtitle above buttons that each pass
 * one account action (email change, password change, sign-out, data export, deletion) to the host
 * activity's callbacks. Views are looked up in onCreateView and filled in onResume. onResume also
 * registers a time-tick receiver so the subtitle is recomputed while the screen is visible, and
 * onPause unregisters it.
 */
package com.allalix.moves.ui.account;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allalix.moves.R;

/**
 * Enables various account actions, such as changing the email
 * address, data export or account deletion.
 */
public class AccountActionsFragment extends AccountBaseFragment {
    private TextView subtitle;
    /**
     * One instance lives for the whole fragment, so the receiver registered in onResume is the
     * same one unregistered in onPause; unregistering an instance that was never registered
     * throws.
     */
    private final BroadcastReceiver timeTickReceiver = new TimeTickSubtitleReceiver(this);
    private TextView title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    
    @Override
    public void onResume() {
        super.onResume();
        // onCreateView has already run by this point, so title and subtitle are set.
        title.setText(credentialStore.getAccountName());
        updateSubtitle();
        // ACTION_TIME_TICK is delivered once a minute, and only to receivers registered in code,
        // so the subtitle stays current without polling.
        getActivity().registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }


    @Override
    public void onPause() {
        // Mirrors the registration in onResume; unregistering twice, or without an earlier
        // register, throws IllegalArgumentException.
        getActivity().unregisterReceiver(timeTickReceiver);
        super.onPause();
    }

    /**
     * Called from onResume and from TimeTickSubtitleReceiver, both on the main thread.
     */
    final void updateSubtitle() {
        subtitle.setText(formatUnitLabel(getActivity()));
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.m_fragment_account_actions,
                container, false);
        
        v.findViewById(R.id.m_button_change_email).setOnClickListener(new ChangeEmailClickListener(this));
        v.findViewById(R.id.m_button_change_password).setOnClickListener(new ChangePasswordClickListener(this));
        v.findViewById(R.id.m_button_signout).setOnClickListener(new SignOutClickListener(this));
        v.findViewById(R.id.m_button_export_data).setOnClickListener(new ExportDataButtonListener(this));
        v.findViewById(R.id.m_button_form_delete_account).setOnClickListener(new DeleteAccountButtonListener(this));
        subtitle = (TextView)v.findViewById(R.id.m_subtitle);
        title = (TextView)v.findViewById(R.id.m_title);
        
        return v;
    }
}
