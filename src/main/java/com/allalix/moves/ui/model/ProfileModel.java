/*
 * Holds the user profile read by Gson: first date, creation time and a tree of preference
 * sections. Getters fill gaps with defaults: missing summary, units and tracker sections are
 * created on first access, and missing values inside them fall back to fixed or locale-based
 * defaults, so a sparse profile still answers those getters. EMPTY is a sentinel instance
 * recognised by identity.
 */
package com.allalix.moves.ui.model;

import android.text.TextUtils;

import com.allalix.moves.util.MeasureUnit;

public class ProfileModel extends BaseModel {

    /**
     * isEmpty compares references, so only this very instance counts as empty; a parsed profile
     * with no fields does not.
     */
    public static final ProfileModel EMPTY = new ProfileModel();
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    private String firstDate;
    private String createdAt;
    private Preferences preferences;

    /**
     * Private, so outside this class instances come from Gson parsing, such as
     * GsonObjectFactory.parseProfile, or are EMPTY.
     */
    private ProfileModel() {
    }

    public String getFirstDate() {
        return firstDate;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public Preferences getPreferences() {
        // Created on first access and kept, so later calls and edits share one Preferences object.
        if (preferences == null) {
            preferences = new Preferences();
        }
        return preferences;
    }

    public static boolean isEmpty(ProfileModel profile) {
        return ProfileModel.EMPTY == profile;
    }

    public static class Preferences {

        /**
         * Sections without a lazy getter, namely user, collection and notifications, stay null
         * when the JSON lacks them.
         */
        public User user;
        public Summary summary;
        public Collection collection;
        public Units units;
        public Tracker tracker;
        public Notifications notifications;

        public Summary getSummary() {
            if (summary == null) {
                summary = new Summary();
            }
            return summary;
        }

        public Units getUnits() {
            if (units == null) {
                units = new Units();
            }
            return units;
        }

        public Tracker getTracker() {
            if (tracker == null) {
                tracker = new Tracker();
            }
            return tracker;
        }

        /**
         * Gson form of the "user" section that ProfileStore.buildProfile sends.
         */
        public static class User {
            public String locale;
            public String language;
            public String timeZone;
            public String timeZoneName;
            /**
             * Calendar constant: 1 is Sunday, 2 is Monday.
             */
            public Integer firstWeekday;
            /**
             * Absent until terms are accepted.
             */
            public Integer acceptedTermsVersion;
        }

        public static class Summary {
            /**
             * Cached splits of cyc, run and wlk; transient, so Gson neither reads nor writes them,
             * and each setter clears its cache so the next getUnitForActivity splits the new
             * value.
             */
            private transient String mCycValues[];
            private transient String mRunValues[];
            private transient String mWlkValues[];

            /**
             * Comma-separated unit lists as stored in the profile; null means the getter's default
             * applies.
             */
            private String cyc;
            private String run;
            private String wlk;

            public static String[] toArray(String units) {
                // Null or empty input throws. Splitting drops trailing empty strings, so a lone
                // comma yields zero elements and also throws, while steps,distance yields two.
                if (TextUtils.isEmpty(units))
                    throw new IllegalArgumentException("bad value for preferred units: "
                            + units);
                final String[] unitsArray = units.split(",");
                if (unitsArray.length < 1)
                    throw new IllegalArgumentException(
                            "expected at least one activity unit: " + units);
                return unitsArray;
            }

            public String getCyc() {
                // Defaults apply only when the field is null; an empty string is returned as is
                // and later rejected by toArray.
                return cyc != null ? cyc : "distance,duration";
            }

            public void setCyc(String cyc) {
                this.cyc = cyc;
                mCycValues = null;
            }

            public String getRun() {
                return run != null ? run : "distance,duration,steps";
            }

            public void setRun(String run) {
                this.run = run;
                mRunValues = null;
            }

            public String getWlk() {
                return wlk != null ? wlk : "steps,distance,duration";
            }

            public void setWlk(String wlk) {
                this.wlk = wlk;
                mWlkValues = null;
            }

            public String getUnitForActivity(String activity) {
                final String[] units;
                if ("wlk".equals(activity)) {
                    if (mWlkValues == null) {
                        mWlkValues = Summary.toArray(getWlk());
                    }
                    units = mWlkValues;
                } else if ("cyc".equals(activity)) {
                    if (mCycValues == null) {
                        mCycValues = Summary.toArray(getCyc());
                    }
                    units = mCycValues;
                } else if ("run".equals(activity)) {
                    if (mRunValues == null) {
                        mRunValues = Summary.toArray(getRun());
                    }
                    units = mRunValues;
                } else {
                    throw new IllegalArgumentException("activity type not handled: "
                            + activity);
                }
                // The preferred unit is the first in the list: with defaults, wlk gives steps, and
                // cyc and run give distance. Any other activity name throws.
                return units[0];
            }

            /**
             * Returns the position of unit, or 0 when unit is null, empty or absent. Example: in
             * steps,distance,duration, duration gives 2 and calories gives 0, the same as steps.
             */
            public static int indexOf(String[] units, String unit) {
                int result = 0;
                if (units == null) {
                    throw new IllegalArgumentException(
                            "units array needs to be non null");
                }
                if (!TextUtils.isEmpty(unit)) {
                    int i = 0;
                    final int length = units.length;
                    while (i < length) {
                        if (units[i].equals(unit)) {
                            result = i;
                            break;
                        }
                        ++i;
                    }
                }
                return result;
            }

        }

        /**
         * Gson target of the "collection" section. Its keys are not known here, so it only keeps the
         * section parseable.
         */
        public static class Collection {
        }

        public static class Units {

            private Boolean metrics;

            /**
             * An explicit value, from JSON or setMetric, wins; when unset the answer follows
             * MeasureUnit for the default locale.
             */
            public boolean isMetrics() {
                if (metrics == null) {
                    return MeasureUnit.fromDefaultLocale() == MeasureUnit.METRIC;
                } else {
                    return metrics;
                }
            }

            public void setMetric(boolean metric) {
                metrics = metric;
            }

        }

        public static class Tracker {
            private Integer highAccuracyDuration;
            private Integer stationaryDuration;
            private Integer lowAccuracyDuration;

            /**
             * Each duration falls back to a fixed default, 30, 60 and 180, when the profile omits
             * it.
             */
            public int getHighAccuracyDuration() {
                return highAccuracyDuration == null ? (30) : highAccuracyDuration
                        .intValue();
            }

            public int getStationaryDuration() {
                return stationaryDuration == null ? (60) : stationaryDuration
                        .intValue();
            }

            public int getLowAccuracyDuration() {
                return lowAccuracyDuration == null ? (180) : lowAccuracyDuration
                        .intValue();
            }
        }

        public static class Notifications {
            private Boolean records;
            private Boolean daily;
            private Boolean weekly;

            /**
             * Daily and record notifications default to on when unset; the setters store an
             * explicit value that then overrides the default.
             */
            public boolean getDaily() {
                return daily != null ? daily.booleanValue() : true;
            }

            public boolean getRecords() {
                return records != null ? records.booleanValue() : true;
            }

            public void setDaily(boolean enabled) {
                this.daily = enabled;
            }

            public void setRecords(boolean enabled) {
                this.records = enabled;
            }

        }

    }

}
