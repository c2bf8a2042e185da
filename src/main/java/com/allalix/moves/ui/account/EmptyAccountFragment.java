/*
 * Shows the no-account screen with create, sign-in and delete buttons, and each button forwards to
 * a callback through its own listener. The subtitle is recomputed on every resume and on each
 * ACTION_TIME_TICK broadcast while the screen is resumed, which is about once a minute.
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

public class EmptyAccountFragment extends AccountBaseFragment {

    private TextView subtitleView;

    private final BroadcastReceiver timeTickReceiver = new TimeTickReceiver(this);

    public EmptyAccountFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSubtitle();
        // Registered after the first update and unregistered in onPause; the two calls must stay
        // paired because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        getActivity().registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(timeTickReceiver);
        super.onPause();
    }

    /**
     * Depends on onCreateView having run, since subtitleView is assigned there.
     */
    final void updateSubtitle() {
        subtitleView.setText(formatUnitLabel(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.m_fragment_account_empty, container, false);
        root.findViewById(R.id.m_button_create).setOnClickListener(new CreateAccountClickListener(this));
        root.findViewById(R.id.m_button_signin).setOnClickListener(new SignInClickListener(this));
        root.findViewById(R.id.m_button_delete).setOnClickListener(new DeleteAccountClickListener(this));
        subtitleView = (TextView) root.findViewById(R.id.m_subtitle);
        return root;
    }
}
