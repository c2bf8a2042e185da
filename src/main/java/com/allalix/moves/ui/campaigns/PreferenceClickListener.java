/*
 * Forwards preference clicks to the owner, which acts only on the developer user id entry and
 * reports every click as handled.
 */
package com.allalix.moves.ui.campaigns;

import android.preference.Preference;

class PreferenceClickListener implements Preference.OnPreferenceClickListener {
    final BasePreferences owner;

    PreferenceClickListener(BasePreferences owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return this.owner.handlePreferenceClick(preference);
    }
}
