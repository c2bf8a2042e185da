/*
 * Hosts the framework PreferencesFragment under an action bar with Up enabled. Each lifecycle step
 * and each menu selection is forwarded to an ActivityDelegate. The step tracker runs only while
 * the activity is resumed: it starts after the delegate resumes and stops before the delegate
 * pauses.
 */
package com.allalix.moves.ui.phone;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.allalix.moves.CollectorScheduler;
import com.allalix.moves.R;
import com.allalix.moves.ui.PreferencesFragment;
import com.allalix.moves.ui.campaigns.ActivityDelegate;

public class HoneycombSettingsActivity extends AppCompatActivity {
	private ActivityDelegate settingsController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setHomeButtonEnabled(true);
		actionbar.setIcon(R.drawable.m_ic_actionbar_dark);
		actionbar.setDisplayUseLogoEnabled(false);

		settingsController = new ActivityDelegate(this);
		getFragmentManager().beginTransaction().replace(android.R.id.content, new PreferencesFragment()).commit();
	}

	@Override
	protected void onStart() {
		super.onStart();
		settingsController.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		settingsController.onResume();
		CollectorScheduler.startStepTracker(this);
	}

	@Override
	public void onPause() {
		// Mirrors onResume in reverse order: the tracker stops before the delegate and the
		// framework pause.
		CollectorScheduler.stopStepTracker(this);
		settingsController.onPause();
		super.onPause();
	}
	@Override
	protected void onStop() {
		settingsController.onStop();
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The delegate sees each item first, and the default handling runs only when the delegate
		// returns false.
		return settingsController.onMenuItemSelected(item.getItemId()) || super.onOptionsItemSelected(item);
	}
}
