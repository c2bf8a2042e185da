/*
 * Click handler for the alert bar's action view. It disables that view first, so repeated taps do
 * nothing until something such as setActionEnabledFor turns it back on, and then asks the fragment
 * to perform the alert's action.
 */
package com.allalix.moves.ui;

import android.view.View;

class AlertBarActionListener implements View.OnClickListener {
	final AlertBarView view;
	final AlertBarFragment fragment;
	
	AlertBarActionListener(AlertBarView view, AlertBarFragment fragment) {
		this.view = view;
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		view.actionView.setEnabled(false);
		view.fragment.performAlertAction();
	}
}
