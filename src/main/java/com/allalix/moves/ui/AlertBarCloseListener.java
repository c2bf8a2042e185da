/*
 * Click handler for the alert bar's close view. It disables the view so further taps are ignored,
 * then reports the close to the fragment through onCloseClicked.
 */
package com.allalix.moves.ui;

import android.view.View;

class AlertBarCloseListener implements View.OnClickListener {
	final AlertBarView view;
	final AlertBarFragment fragment;
	
	AlertBarCloseListener(AlertBarView view, AlertBarFragment fragment) {
		this.view = view;
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		view.closeView.setEnabled(false);
		view.fragment.onCloseClicked();
	}
	
}
