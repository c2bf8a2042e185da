/*
 * Forwards each preference change to the owner. The owner's return value decides whether the new
 * value is stored, and the owner returns true unless it throws.
 */
package com.allalix.moves.ui.campaigns;

import android.preference.Preference;

class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    final BasePreferences owner;

    PreferenceChangeListener(BasePreferences owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return this.owner.handlePreferenceChange(preference, newValue);
    }
}
