/*
 * Confirms data deletion for an account without a password by requiring the user to type the exact
 * phrase "Delete my data". The button state is set on resume and kept current by
 * DeleteAnonymousWatcher. A click goes to DeleteAnonymousClickListener, which signals the
 * callbacks with a null password.
 */
package com.allalix.moves.ui.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.R;
import com.allalix.moves.log.Logger;
import com.allalix.moves.ui.campaigns.SimpleTextWatcher;

public class DeleteAnonymousAccountFragment extends AccountBaseFragment {

    private static final String TAG = Logger.tagFor(DeleteAnonymousAccountFragment.class);
    private static final boolean DEBUG = DeepLinks.debugMode;

    private final SimpleTextWatcher watcher = new DeleteAnonymousWatcher(this);

    protected EditText confirmText;
    protected Button deleteButton;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActionBarCompat().setTitle(R.string.m_account_delete_title);
        View root = inflater.inflate(R.layout.m_fragment_account_delete_anonymous_account, container, false);
        confirmText = (EditText) root.findViewById(R.id.m_delete_confirm_text);
        progressBar = (ProgressBar) root.findViewById(R.id.m_progress);
        progressBar.setVisibility(View.GONE);

        deleteButton = (Button) root.findViewById(R.id.m_button_form_delete_account);
        deleteButton.setOnClickListener(new DeleteAnonymousClickListener(this));

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        confirmText.addTextChangedListener(watcher);
        // The comparison is exact and case-sensitive with no trimming, so "delete my data" or a
        // trailing space keeps the button disabled.
        deleteButton.setEnabled("Delete my data".equals(confirmText.getText().toString()));
    }

    @Override
    public void onPause() {
        // Pairs with the add in onResume, so at most one watcher is attached at a time.
        confirmText.removeTextChangedListener(watcher);
        super.onPause();
    }
}
