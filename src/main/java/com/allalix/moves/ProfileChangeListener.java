/*
 * Watches the shared preferences and sets profile.isDirty whenever a key that ProfileStore counts
 * as part of the synced profile changes.
 */
package com.allalix.moves;

import android.content.SharedPreferences;

import com.allalix.moves.log.Logger;

class ProfileChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    final ProfileStore profileStore;
    ProfileChangeListener(ProfileStore store) {
        this.profileStore = store;
    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (profileStore.isProfileKey(key)) {
            if (ProfileStore.debug) {
                Logger.logDebug(ProfileStore.logTag,
                        "profile preference changed, marking dirty: " + key);
            }
            // Runs after the triggering write, so this flag goes out as a separate asynchronous
            // write, along with anything else pending on the shared editor.
            profileStore.editor.putBoolean("profile.isDirty", true).apply();
        }
    }
}
