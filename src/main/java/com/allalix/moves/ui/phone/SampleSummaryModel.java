/*
 * Fixed summary that replaces the inherited activities array with three constant activities.
 */
package com.allalix.moves.ui.phone;

import com.allalix.moves.ui.model.SummaryModel;

class SampleSummaryModel extends SummaryModel {

	public SampleSummaryModel() {
		super();
		activities = new Activity[] {
				new Activity("wlk", 2040d, 3140d, 9824l),
				new Activity("cyc", 420d, 2800d, 0l),
				new Activity("run",  240d,  625d, 720l) };
	}
}
