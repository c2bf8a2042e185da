package com.allalix.moves.ui;

import com.allalix.moves.alert.AlertListener;

/**
 * Re-evaluates the shown alert whenever the alerts in the queue change.
 */
class AlertBarListener implements AlertListener {
	final AlertBarFragment fragment;
	
	AlertBarListener(AlertBarFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onAlertsReceived() {
		fragment.updateAlert();
	}

}
