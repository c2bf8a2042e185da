/*
 * Asks the user to retype the account password before deletion. The delete button is enabled only
 * while the confirm field is non-empty. A click hides the button, shows the progress bar and runs
 * ValidatePasswordTask, which reports back through the callbacks and records any failure in the
 * error field. A forgot-password link opens the simple account screen with the stored email.
 */
package com.allalix.moves.ui.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.R;
import com.allalix.moves.log.Logger;
import com.allalix.moves.ui.campaigns.SimpleTextWatcher;

public class DeleteAccountFragment extends AccountBaseFragment {

    static final String TAG = Logger.tagFor(DeleteAccountFragment.class);
    static final boolean DEBUG = DeepLinks.debugMode;
    protected TextView forgotPasswordView;
    protected EditText confirmText;
    protected Button deleteButton;
    ProgressBar progressBar;
    /**
     * Set by ValidatePasswordTask: it is cleared when a check starts and then holds the JSON or
     * I/O exception if one occurred.
     */
    Exception error;
    private final SimpleTextWatcher watcher = new DeleteAccountWatcher(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActionBarCompat().setTitle(R.string.m_account_delete_account_title);
        View root = inflater.inflate(R.layout.m_fragment_account_delete_account, container, false);
        confirmText = (EditText) root.findViewById(R.id.m_delete_confirm_text);
        progressBar = (ProgressBar) root.findViewById(R.id.m_progress);
        progressBar.setVisibility(View.GONE);
        forgotPasswordView = (TextView) root.findViewById(R.id.m_forgot_password);
        forgotPasswordView.setOnClickListener(new ForgotPasswordClickListener(this));
        deleteButton = (Button) root.findViewById(R.id.m_button_form_delete_account);
        deleteButton.setOnClickListener(new DeleteButtonClickListener(this));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Added here and removed in onPause, so resumes never stack duplicate watchers; the button
        // state is set directly because the watcher only reacts to later edits.
        confirmText.addTextChangedListener(watcher);
        deleteButton.setEnabled(confirmText.getText().toString().length() > 0);
    }

    @Override
    public void onPause() {
        confirmText.removeTextChangedListener(watcher);
        super.onPause();
    }

    protected void deleteAccount() {
        String password = confirmText.getText().toString();
        // The password is read once, so edits made while the check runs don't affect it; the
        // serial executor queues the task behind other AsyncTasks run the same way.
        new ValidatePasswordTask(this, getActivity(), password).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
