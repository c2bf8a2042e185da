/*
 * Sets up the same logic as the activity variant but in a PreferencesFragment. The fragment's
 * activity is the context, the fragment's manager is pointed at the private file, and key lookups
 * go through the fragment.
 */
package com.allalix.moves.ui.campaigns;

import android.preference.Preference;

import com.allalix.moves.R;
import com.allalix.moves.ui.PreferencesFragment;

public class FragmentPreferences extends BasePreferences {

    private PreferencesFragment fragment;

    public FragmentPreferences(PreferencesFragment fragment) {
        super(fragment.getActivity(), fragment.getPreferenceManager());
        this.fragment = fragment;
        fragment.addPreferencesFromResource(R.xml.m_preferences_normal);
        if(this.isDeveloperMode()) {
            fragment.addPreferencesFromResource(R.xml.m_preferences_developer);
        }
        // Called last because it looks up keys from the XML added above and throws on any that are
        // missing.
        this.initPreferences();
    }

    @Override
    protected Preference findPreference(String key) {
        return this.fragment.findPreference(key);
    }
}
