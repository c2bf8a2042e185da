/*
 * Prompts for a PIN in an alert dialog whose content view is inflated in onCreate, before
 * onCreateDialog places it in the builder. OK and Cancel go to listener objects given this
 * fragment, which can read the typed text through getPin. The host activity must implement
 * DialogCallbacks, and the reference to it is dropped on detach.
 */
package com.allalix.moves.ui.apps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.R;
import com.allalix.moves.log.Logger;
import com.allalix.moves.ui.BaseDialogFragment;
import com.allalix.moves.ui.DialogCallbacks;

public class PinInputDialogFragment extends BaseDialogFragment {
    private static final String TAG = Logger.tagFor(PinInputDialogFragment.class);
    private static final boolean DEBUG = DeepLinks.debugMode;

    private EditText pinField;
    private View dialogView;

    DialogCallbacks listener;

    public static PinInputDialogFragment newInstance() {
        final PinInputDialogFragment instance = new PinInputDialogFragment();
        return instance;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug(TAG, "onCreate");

        setHasOptionsMenu(true);

        final LayoutInflater factory = LayoutInflater.from(getActivity());
        // Inflated before the dialog is built, so pinField already exists when onCreateDialog and
        // getPin use it.
        dialogView = factory.inflate(R.layout.m_snippet_pin_input, null);

        pinField = ((EditText) dialogView.findViewById(R.id.m_text));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The dialog exists by this point, so the soft keyboard can be asked to show as soon as
        // its window appears.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host without DialogCallbacks fails here at attach time.
        if(!(activity instanceof DialogCallbacks)) {
            throw new IllegalStateException("activity: " +
                                            activity.getClass().getName() + ", " +
                                            "does not implement: " + DialogCallbacks.class.getName());
        }

        this.listener = (DialogCallbacks)activity;
    }

    @Override
    public void onDetach() {
        this.listener = null;
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setView(dialogView);
        builder.setTitle(R.string.m_apps_enter_pin_dialog_title);
        builder.setMessage(R.string.m_apps_enter_pin_dialog_message);
        builder.setPositiveButton(R.string.m_dialog_button_ok, new PinConfirmListener(this));
        builder.setNegativeButton(R.string.m_dialog_button_cancel, new PinCancelListener(this));

        final AlertDialog dialog = builder.create();
        return dialog;
    }

    /**
     * Returns the raw text without trimming, or an empty string when nothing was typed.
     */
    public String getPin() {
        final String value = pinField.getText().toString();
        return value;
    }
}
