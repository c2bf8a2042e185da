package com.allalix.moves.ui.account;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One button of the done/cancel action bar custom view.
 */
public class ActionButton {

    private final TextView view;

    private ActionButton(TextView view) {
        this.view = view;
    }

    /**
     * Looks the button up in parent, labels it and sets its click listener.
     */
    public static ActionButton create(ViewGroup parent, int viewId, int labelResId, View.OnClickListener listener) {
        final ActionButton button = new ActionButton((TextView) parent.findViewById(viewId));
        button.setLabel(labelResId);
        button.view.setOnClickListener(listener);
        return button;
    }

    public void setEnabled(boolean enabled) {
        view.setEnabled(enabled);
    }

    public boolean isEnabled() {
        return view.isEnabled();
    }

    public void setLabel(int resId) {
        view.setText(resId);
    }

    public void setText(int resId) {
        setLabel(resId);
    }
}
