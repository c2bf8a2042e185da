/*
 * Hosts the shared settings logic in a PreferenceActivity. The base constructor points the
 * activity's preference manager at the private preference file, this constructor adds the screens,
 * and key lookups go to the activity.
 */
package com.allalix.moves.ui.campaigns;

import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.allalix.moves.R;

public class ActivityPreferences extends BasePreferences {

    private PreferenceActivity activity;

    public ActivityPreferences(PreferenceActivity activity) {
        super(activity, activity.getPreferenceManager());
        this.activity = activity;
        activity.addPreferencesFromResource(R.xml.m_preferences_normal);
        if(this.isDeveloperMode()) {
            activity.addPreferencesFromResource(R.xml.m_preferences_developer);
        }
        // Runs last because it looks up keys from the XML added above and throws on any key that
        // is missing.
        this.initPreferences();
    }

    @Override
    protected Preference findPreference(String key) {
        return this.activity.findPreference(key);
    }
}
