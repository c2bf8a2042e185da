/*
 * Turns the result of an approved-apps fetch into a screen on AppsActivity. A failed load shows
 * the error view, an empty list switches to all apps, and anything else is shown as the approved
 * list. addToBackStack is passed through to whichever show method is chosen.
 */
package com.allalix.moves.ui.phone.apps;

import android.content.Context;

import com.allalix.moves.log.Logger;

import org.json.JSONArray;

class ApprovedAppsTask extends FetchApprovedAppsTask {

	final AppsActivity activity;
	final boolean addToBackStack;
	
	ApprovedAppsTask(AppsActivity activity, Context context, boolean addToBackStack) {
		super(activity, context);
		this.activity = activity;
		this.addToBackStack = addToBackStack;
	}
	
	@Override
	protected void onPostExecute(JSONArray apps) {
		onApprovedAppsLoaded(apps);
	}
	
	@Override
	protected void onPreExecute() {
	}
	
	protected void onApprovedAppsLoaded(JSONArray approvedApps) {
		// Clearing the field first means onPause no longer sees this finished task as a load in
		// flight.
		activity.loadTask = null;
		// FetchApprovedAppsTask returns null on IOException or IllegalStateException, so this
		// branch covers those failures.
		if (approvedApps == null) {
			// loading cancelled or errored
			activity.setProgressAndError(false, true);
		} else if (approvedApps.length() == 0) {
			// no approved apps, show all apps
			if (AppsActivity.DEBUG) {
				Logger.logDebug(AppsActivity.TAG, "user has no approved apps: " + approvedApps);
			}
			activity.showAllApps(addToBackStack);
		} else {
			activity.showApprovedApps(approvedApps, addToBackStack);
		}
	}
	
}
