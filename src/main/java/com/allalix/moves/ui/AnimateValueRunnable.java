/*
 * Runnable that starts the value-change animation on the host's summary view when it runs.
 */
package com.allalix.moves.ui;

class AnimateValueRunnable implements Runnable {
	final DaySummaryFragment host;
	
	AnimateValueRunnable(DaySummaryFragment host) {
		this.host = host;
	}

	@Override
	public void run() {
		host.summaryView.animateValueChanged();
	}
}
