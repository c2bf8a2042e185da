/*
 * Wires the settings delegate and preferences to the activity lifecycle. The step tracker runs
 * only between onResume and onPause.
 */
package com.allalix.moves.ui.phone;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.allalix.moves.CollectorScheduler;
import com.allalix.moves.ui.campaigns.ActivityDelegate;
import com.allalix.moves.ui.campaigns.ActivityPreferences;
import com.allalix.moves.ui.campaigns.BasePreferences;

/**
 * Settings screen for platforms before Honeycomb: the same preferences as
 * HoneycombSettingsActivity, hosted in a PreferenceActivity.
 */
@SuppressWarnings("deprecation")
public class LegacySettingsActivity extends PreferenceActivity {

	private BasePreferences presenter;
	private ActivityDelegate settingsController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both helpers are built here because the lifecycle methods below use them from onStart
		// on.
		settingsController = new ActivityDelegate(this);
		presenter = new ActivityPreferences(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		settingsController.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		settingsController.onResume();
		presenter.onResume();
		// Started last on resume and stopped first on pause, so tracking covers only the time the
		// screen is in the foreground.
		CollectorScheduler.startStepTracker(this);
	}

	@Override
	protected void onPause() {
		// Pause undoes resume in reverse order: tracker, presenter, delegate, then the superclass.
		CollectorScheduler.stopStepTracker(this);
		presenter.onPause();
		settingsController.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		settingsController.onStop();
		super.onStop();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// The presenter sees each click first. Only when it returns false does the default
		// PreferenceActivity handling run.
		return presenter.handlePreferenceTreeClick(preferenceScreen, preference)
				? true : super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
