package com.allalix.moves.ui.model;

public class ProfileModel extends BaseModel {

    /**
     * EMPTY is a sentinel. isEmpty checks identity, so a parsed profile with no fields is not
     * empty.
     */
    public static final ProfileModel EMPTY = new ProfileModel();
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    private String firstDate;
    private String createdAt;
    private ProfileModel$Preferences preferences;

    /**
     * Private constructor: instances come from Gson or from EMPTY.
     */
    private ProfileModel() {
    }

    public String getFirstDate() {
        return firstDate;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public ProfileModel$Preferences getPreferences() {
        // Created lazily and stored, so callers never get null and changes made through the result
        // are kept.
        if (preferences == null) {
            preferences = new ProfileModel$Preferences();
        }
        return preferences;
    }

    public static boolean isEmpty(ProfileModel profile) {
        return ProfileModel.EMPTY == profile;
    }
}
