/*
 * Custom layout for the alert bar. It inflates the alert layout into itself, keeps references to
 * the message, action and close views and to the actions row, and routes action and close clicks
 * to the owning fragment through small listener objects.
 */
package com.allalix.moves.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allalix.moves.R;
import com.allalix.moves.util.LinkHandlingMovementMethod;

class AlertBarView extends RelativeLayout {
    TextView messageView, actionView, closeView;
    LinearLayout actionsLayout;
    final AlertBarFragment fragment;

    public AlertBarView(AlertBarFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;

        // Passing this as the root attaches the inflated children directly to this RelativeLayout,
        // which is what lets the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.m_view_alert, this);

        messageView = (TextView) findViewById(R.id.m_text);
        // Links in the message are handled through a movement method built for the fragment's
        // activity.
        messageView.setMovementMethod(LinkHandlingMovementMethod.forActivity(fragment.getActivity()));

        actionView = (TextView) findViewById(R.id.m_action);
        closeView = (TextView) findViewById(R.id.m_close);
        actionsLayout = (LinearLayout) findViewById(R.id.m_alert_actions);

        actionView.setOnClickListener(new AlertBarActionListener(this, fragment));
        closeView.setOnClickListener(new AlertBarCloseListener(this, fragment));
    }
        
    @Override
    public String toString() {
    	return "message: " + messageView.getText() + ", visible: " + (messageView.getVisibility() == View.VISIBLE) +
    		   ", action: " + actionView.getText() + ", visible: " + (actionView.getVisibility() == View.VISIBLE) +
    		   ", close visible: " + (closeView.getVisibility() == View.VISIBLE);
    	
    }
}
