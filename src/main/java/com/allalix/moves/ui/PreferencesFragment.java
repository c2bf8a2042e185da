/*
 * Preference screen that hands its resume, pause and tree clicks to a FragmentPreferences
 * presenter, which is created in onActivityCreated.
 */
package com.allalix.moves.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.allalix.moves.ui.campaigns.BasePreferences;
import com.allalix.moves.ui.campaigns.FragmentPreferences;

/**
 * Preference fragment that hands its lifecycle and clicks to a preferences presenter.
 */
public class PreferencesFragment extends PreferenceFragment {
	
	private BasePreferences presenter;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		presenter = new FragmentPreferences(PreferencesFragment.this);
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
		// The default handling runs only when the presenter reports that it did not handle the
		// click.
		return presenter.handlePreferenceTreeClick(preferenceScreen, preference)
				? true : super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		presenter.onResume();
	}
	
	@Override
	public void onPause() {
		// The presenter pauses before the fragment, the reverse of the order used in onResume.
		presenter.onPause();
		super.onPause();
	}
}
