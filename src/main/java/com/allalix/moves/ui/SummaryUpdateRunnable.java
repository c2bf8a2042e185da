/*
 * Runnable that applies its summary model to the host's summary view when it runs, passing false
 * as setSummary's second argument.
 */
package com.allalix.moves.ui;

import com.allalix.moves.ui.model.SummaryModel;

class SummaryUpdateRunnable implements Runnable {
	final DaySummaryFragment host;
	final SummaryModel summary;
	
	SummaryUpdateRunnable(DaySummaryFragment host, SummaryModel summary) {
		this.host = host;
		this.summary = summary;
	}

	@Override
	public void run() {
		host.summaryView.setSummary(summary, false);
	}
	
}
