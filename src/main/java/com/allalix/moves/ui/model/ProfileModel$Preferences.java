package com.allalix.moves.ui.model;

/**
 * The getters create a missing section and store it. user, collection and notifications have no
 * such getter and can be null.
 */
public class ProfileModel$Preferences {

    public ProfileModel$Preferences$User user;
    public ProfileModel$Preferences$Summary summary;
    public ProfileModel$Preferences$Collection collection;
    public ProfileModel$Preferences$Units units;
    public ProfileModel$Preferences$Tracker tracker;
    public ProfileModel$Preferences$Notifications notifications;

    public ProfileModel$Preferences$Summary getSummary() {
        if (summary == null) {
            summary = new ProfileModel$Preferences$Summary();
        }
        return summary;
    }

    public ProfileModel$Preferences$Units getUnits() {
        if (units == null) {
            units = new ProfileModel$Preferences$Units();
        }
        return units;
    }

    public ProfileModel$Preferences$Tracker getTracker() {
        if (tracker == null) {
            tracker = new ProfileModel$Preferences$Tracker();
        }
        return tracker;
    }

}
