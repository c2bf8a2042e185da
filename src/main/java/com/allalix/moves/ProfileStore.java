/*
 * Keeps the app's settings and account state in the "moves_prefs" SharedPreferences behind one
 * lazily created instance. Reads go straight to the preferences, while most setters only queue a
 * change on one shared editor and return the store for chaining. Nothing is written until
 * applyChanges or commitChanges, except where setRegistration, setGcmToken, initialize and reset
 * commit themselves. Profile sync runs both ways: buildProfile turns local settings into the
 * profile JSON, and storeProfile saves a received profile, applies its preferences and campaigns,
 * and clears profile.isDirty. Local edits and ProfileChangeListener set that flag again.
 */
package com.allalix.moves;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;

import com.allalix.moves.api.ActivityTypes;
import com.allalix.moves.log.Logger;
import com.allalix.moves.ui.campaigns.UnitManager;
import com.allalix.moves.util.ActivityJson;
import com.allalix.moves.util.DateHelper;
import com.allalix.moves.util.DeviceInfo;
import com.allalix.moves.util.Intents;
import com.allalix.moves.util.MeasureUnit;
import com.allalix.moves.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileStore {

    /**
     * Created once under the class lock by getInstance; reset keeps the same object and rebuilds
     * its contents.
     */
    private static ProfileStore instance;
    static final boolean debug = DeepLinks.debugMode;
    static final String logTag = Logger.tagFor(ProfileStore.class);
    public static final String ACTION_CAMPAIGNS_RECEIVED =
            AppConfig.actionKey("ACTION_CAMPAIGNS_RECEIVED");
    private Context context;
    private final SharedPreferences prefs;
    /**
     * Shared by every setter and by ProfileChangeListener, so any apply or commit writes all edits
     * queued so far, whoever queued them. Reads through prefs do not see edits still pending here.
     */
    final SharedPreferences.Editor editor;
    private final Object lock = new Object(); // exclusion for updating profile
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a listener
     * created only at registration time could be collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener = new ProfileChangeListener(this);
    /**
     * Filled only by applyProfile, after the seen and version filters; getCampaigns hands out this
     * same list.
     */
    private List<JSONObject> campaigns = new ArrayList<>();
    /**
     * Cached by getAuthorizationHeader and cleared only by reset.
     */
    private String authHeader;

    private ProfileStore(Context cxt) {
        prefs = cxt.getSharedPreferences("moves_prefs", 0);
        editor = prefs.edit();
    }

    /**
     * The first caller's context is kept and later contexts are ignored. initialize runs before
     * the instance is published, so no caller gets a store without its defaults.
     */
    public static ProfileStore getInstance(Context cxt) {
        synchronized (ProfileStore.class) {
            if (instance == null) {
                ProfileStore store = new ProfileStore(cxt);
                store.initialize(cxt);
                instance = store;
            }
            return instance;
        }
    }

    /**
     * Also run by reset after clearing. The XML defaults go into "moves_prefs" and are read again
     * each time; values already stored are kept.
     */
    private void initialize(Context cxt) {
        context = cxt;
        PreferenceManager.setDefaultValues(cxt, "moves_prefs", 0, R.xml.m_preferences_normal, true);
        PreferenceManager.setDefaultValues(cxt, "moves_prefs", 0, R.xml.m_preferences_developer, true);
        // The unit system follows the default locale only on first setup; later locale changes
        // leave a stored choice alone.
        if (!prefs.contains("metricSystem")) {
            editor.putBoolean("metricSystem",
                    MeasureUnit.fromDefaultLocale() == MeasureUnit.METRIC);
        }
        // Default orders for these three types, set only where no order is stored, so a chosen
        // order survives every initialize. Dirty is false, so these defaults never set
        // profile.isDirty.
        if (!prefs.contains(activityUnitKey("wlk"))) setActivityUnit("wlk", "steps,distance,duration", false);
        if (!prefs.contains(activityUnitKey("run"))) setActivityUnit("run", "distance,duration,steps", false);
        if (!prefs.contains(activityUnitKey("cyc"))) setActivityUnit("cyc", "distance,duration", false);

        // Writes the defaults synchronously, together with any edits already pending on the shared
        // editor.
        editor.commit();
    }

    public void registerListener() {
        // Until this runs, changes to profile keys made elsewhere do not set profile.isDirty.
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
    }

    public void unregisterListener() {
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
    }

    public boolean isRegistered() {
        return prefs.contains("registration");
    }

    public long getInstallTimestamp() {
        return prefs.getLong("install.timestamp", -1L);
    }

    public boolean hasInstallTimestamp() {
        // -1 is the absent marker, so a stored timestamp of exactly -1 also reads as absent.
        return getInstallTimestamp() != -1L;
    }

    public ProfileStore setInstallTimestampToNow() {
        return setInstallTimestamp(System.currentTimeMillis());
    }

    public ProfileStore setInstallTimestamp(long timestamp) {
        editor.putLong("install.timestamp", timestamp);
        return this;
    }

    public String getUserId() {
        // Read as Object because changeUser stores the id as an Integer; any value is returned as
        // text, and null means there is no registration or no id.
        Object v = lookupRegistrationProperty(Object.class, "userId");
        if (v != null) {
            return v.toString();
        }
        return null;
    }

    public Long getCreated() {
        return lookupRegistrationProperty(Long.class, "created");
    }

    public void setCreated(long created) {
        try {
            // Needs a stored registration, because getRegistration gives null otherwise. A stored
            // registration always has status OK, since setRegistration refuses others, so saving
            // it again passes that check.
            JSONObject reg = getRegistration();
            reg.put("created", created);
            setRegistration(reg);
        } catch (JSONException e) {
            // no-op
        }
    }

    public String getServer() {
        return lookupRegistrationProperty(String.class, "server");
    }

    public void setServer(String server) {
        try {
            // Same read-modify-write as setCreated; the whole registration is rewritten and
            // committed.
            JSONObject reg = getRegistration();
            reg.put("server", server);
            setRegistration(reg);
        } catch (JSONException e) {
            // no-op
        }
    }

    public String getAuthKey() {
        return lookupRegistrationProperty(String.class, "authKey");
    }

    public long getSessionIntervalMs() {
        return 1000 * 60 * 90; // 1.5hrs
    }

    public long getSyncIntervalMs() {
        return 1000 * 60 * 3; // 3min
    }

    public long getRetryDelayMs() {
        return 1000 * 30; // 30sec
    }

    public long getLocationIntervalMs() {
        return 1000 * 60 * 30; // 30min
    }

    public long getUploadDelayMs() {
        return 1000 * 30; // 30sec
    }

    public long getMinuteIntervalMs() {
        return 1000 * 60; // 1min
    }

    public long getFiveMinuteIntervalMs() {
        return 1000 * 60 * 5; // 5min
    }

    public long getIdleTimeoutMs() {
        return 1000 * 75; // 75sec
    }

    /**
     * Time in the high accuracy (GPS) state before the collector decides where to go next; also
     * the expiry of its location request.
     */
    public long highAccuracyDurationMillis() {
        return 1000 * 60 * 2; // 2min
    }

    public long lowAccuracyDurationMillis() {
        return getFiveMinuteIntervalMs();
    }

    /**
     * Each still result or quiet motion sample restarts this timeout, so it spans several
     * stationary samples.
     */
    public long stationaryDurationMillis() {
        // With the five minute stationary interval this is 15 minutes, or 900,000 ms.
        return 3 * stationarySamplingIntervalMillis();
    }

    public long motionSamplingIntervalMillis() {
        return getMinuteIntervalMs();
    }

    public long stationarySamplingIntervalMillis() {
        return getFiveMinuteIntervalMs();
    }

    /**
     * Longest stationary dwell before a high accuracy check is forced.
     */
    public long gpsCheckIntervalMillis() {
        return getLocationIntervalMs();
    }

    public float getDistanceThreshold() {
        return 20f;
    }

    public long getSessionIntervalWithGraceMs() {
        // 90 plus 1 minutes gives 5,460,000 ms.
        return getSessionIntervalMs() + (1000 * 60); // session interval plus one minute
    }

    public boolean isDeveloperReadOnly() {
        return prefs.getBoolean("developer.general.readonly", false);
    }

    public void changeUser(String id, String key) {
        try {
            JSONObject reg = getRegistration();
            // The id is stored as an Integer, so a non-numeric id throws NumberFormatException,
            // which the JSONException catch below does not handle.
            reg.put("userId", new Integer(id));
            reg.put("authKey", key);
            setRegistration(reg);

            Logger.logDebug(logTag, "user changed to: " + id);
        } catch (JSONException e) {
            Logger.logError(logTag, "changing user to " + id + " failed", e);
        }
    }

    public void setRegistration(JSONObject registration) {
        if (debug) {
            Logger.logDebug(logTag, "setRegistration");
        }
        String status;
        try {
            status = registration.getString("status");
            // A missing status throws JSONException and reaches the catch below, so only
            // registrations with status OK are ever stored; the commit writes synchronously.
            if (!"OK".equals(status)) {
                throw new IllegalStateException(
                        "cannot store registration that's status is: " + status);
            }
            editor.putString("registration", registration.toString()).commit();
        } catch (JSONException ex) {
            throw new IllegalStateException("unable to read status from registration response");
        }
    }

    /**
     * Returns null when there is no registration or no such property. The cast is unchecked, so a
     * value of another type fails only where the caller uses it as T.
     */
    private <T> T lookupRegistrationProperty(Class<T> clazz, String property) {
        try {
            JSONObject reg = getRegistration();
            if (reg != null && reg.has(property)) {
                Object o = reg.get(property);
                return (T) o;
            }
            return null;
        } catch (JSONException ex) {
            throw new IllegalStateException(
                    "error looking up registration property for " + property, ex);
        }
    }

    public JSONObject getRegistration() throws JSONException {
        // Parses the stored text on each call, so the result is a fresh object; changes to it
        // persist only through setRegistration.
        return prefs.contains("registration")
                ? new JSONObject(prefs.getString("registration", null))
                : null;
    }

    /**
     * Builds from stored values only, so edits still pending on the editor are left out. The
     * result has the preferences layout that applyProfile reads back: summary, notifications,
     * units, user and, when any are stored, seenCampaigns.
     */
    public JSONObject buildProfile(Context cxt) throws JSONException {
        JSONObject jprof, jsummary, jpref, junits, jnotes, jusr, joSeen;

        // add default summary
        jsummary = new JSONObject();
        for (String a : ActivityTypes.ALL) {
            // getActivityOrder throws IllegalArgumentException when a type has no stored order, so
            // each type in ActivityTypes.ALL needs one; the emptiness check only drops stored
            // empty strings.
            String order = getActivityOrder(a);
            if (!TextUtils.isEmpty(order)) {
                jsummary.put(a, order);
            }
        }

        // add notifications
        jnotes = new JSONObject();
        jnotes.put("daily", isDailyNotificationsEnabled());
        jnotes.put("records", isRecordsNotificationsEnabled());

        // add units
        junits = new JSONObject();
        junits.put("metric", getMetricSystem());

        // add user
        jusr = new JSONObject();
        Locale locale = cxt.getResources().getConfiguration().locale;
        jusr.put("locale", localeToString(locale));
        jusr.put("language", languageOf(locale));
        jusr.put("timeZone", DateHelper.getUtcOffset());
        jusr.put("timeZoneName", DateHelper.getTimeZoneId());
        jusr.put("firstWeekday", Calendar.getInstance().getFirstDayOfWeek());

        // acceptedTermsVersion is sent only once some version, 0 included, has been accepted.
        if (hasAcceptedTerms()) {
            jusr.put("acceptedTermsVersion", getTermsAcceptedVersion());
        }

        // add preferences
        jpref = new JSONObject();
        jpref.put("summary", jsummary);
        jpref.put("notifications", jnotes);
        jpref.put("units", junits);
        jpref.put("user", jusr);

        // add seen campaigns
        Set<String> keys = getSeenCampaigns();
        // Ids become keys of an object: seen ids a and b give {"a":true,"b":true}. applyProfile
        // reads back only the keys.
        if (keys != null) {
            joSeen = new JSONObject();
            for (String key : keys) {
                joSeen.put(key, true);
            }
            jpref.put("seenCampaigns", joSeen);
        }

        // add profile
        jprof = new JSONObject();
        jprof.put("preferences", jpref);

        if (debug) {
            Logger.logDebug(logTag, "wrote profile as: " + jprof);
        }

        return jprof;
    }

    private String localeToString(Locale locale) {
        // A null locale gives empty strings for both locale and language.
        return (locale != null) ? locale.toString() : "";
    }

    private String languageOf(Locale locale) {
        return (locale != null) ? locale.getLanguage() : "";
    }

    public ProfileStore startProfileService(Context cxt) {
        cxt.startService(Intents.accountSyncPeriodicIntent(cxt));
        return this;
    }

    public boolean isProfileDirty() {
        // Set by markCampaignSeen, setTermsAcceptedVersion, applyUnitsFrom and the change
        // listener; cleared by storeProfile.
        return prefs.getBoolean("profile.isDirty", false);
    }

    public ProfileStore storeProfile(JSONObject jprof) throws JSONException {
        // Only storeProfile takes this lock, so it orders concurrent stores against each other but
        // not against other setters. Nothing is written to disk here, so the caller still has to
        // apply or commit.
        synchronized (lock) {
            if (debug) {
                Logger.logDebug(logTag, "reading profile: " + jprof);
            }

            // store raw profile and sync timestamp
            editor.putString("profile.profile", jprof.toString());
            editor.putLong("profile.lastSync", System.currentTimeMillis());

            // read profile
            applyProfile(jprof);
            // Queued after applyProfile, so if that throws, the raw profile and the edits already
            // queued stay pending on the editor while isDirty keeps its old value.
            editor.putBoolean("profile.isDirty", false);

            return this;
        }
    }

    private void applyProfile(JSONObject jprof) throws JSONException {
        JSONObject jpref, jsum, jnot, junt, jfer;
        Iterator iterator;
        // A missing firstDate stores null, which removes profileFirstDate, so getProfileStartDate
        // falls back to the registration's created time or the install time.
        String first = jprof.optString("firstDate", null);
        editor.putString("profileFirstDate", first);
        // Filled only from this profile's seenCampaigns; the set already stored is not consulted
        // when campaigns are filtered below.
        Set<String> seenSet = new HashSet<>();

        if (jprof.has("preferences")) {
            jpref = jprof.getJSONObject("preferences");

            if (jpref.has("summary")) {
                jsum = jpref.getJSONObject("summary");
                for (String a : ActivityTypes.ALL) {
                    if (jsum.has(a)) {
                        // dirty is false, so server values do not mark the profile changed; a
                        // value equal to the stored one queues nothing.
                        setActivityUnit(a, jsum.getString(a), false);
                    }
                }
            }

            if (jpref.has("notifications")) {
                jnot = jpref.getJSONObject("notifications");
                if (jnot.has("daily")) {
                    editor.putBoolean("notifications.daily",
                            ActivityJson.getBooleanOrInt(jnot, "daily"));
                }
                if (jnot.has("records")) {
                    editor.putBoolean("notifications.records",
                            ActivityJson.getBooleanOrInt(jnot, "records"));
                }
            }

            if (jpref.has("units")) {
                junt = jpref.getJSONObject("units");
                if (junt.has("metric")) {
                    editor.putBoolean("metricSystem",
                            ActivityJson.getBooleanOrInt(junt, "metric"));
                }
            }

            if (jpref.has("seenCampaigns")) {
                iterator = jpref.getJSONObject("seenCampaigns").keys();
                while (iterator.hasNext()) {
                    seenSet.add((String) iterator.next());
                }
                // Replaces the stored set as a whole; a profile without seenCampaigns leaves the
                // stored set untouched.
                editor.putStringSet("seenCampaigns", seenSet);
            }

            if (jpref.has("features")) {
                jfer = jpref.getJSONObject("features");

                // look for terms period and version
                int version = jfer.optInt("termsVersion", -1);
                // An absent termsVersion stores -1 and an absent termsNotifyPeriod stores 0. An
                // absent termsNotifyDate removes the stored date (getTermsPeriodState gives -2).
                editor.putInt("termsVersion", version);
                editor.putString("termsNotifyDate", jfer.optString("termsNotifyDate", null));
                editor.putInt("termsNotifyPeriod", jfer.optInt("termsNotifyPeriod"));
            }

            if (jpref.has("user")) {
                // don't overwrite accepted version with -1
                int version = jpref.getJSONObject("user").optInt("acceptedTermsVersion", -1);
                if (version != -1) {
                    editor.putInt("termsAcceptedVersion", version);
                }
            }
        }

        if (jprof.has("campaigns")) {
            // The list is rebuilt only when the profile has a campaigns array; otherwise the old
            // list stays and no broadcast is sent.
            campaigns.clear();
            JSONArray jaCampaigns = jprof.getJSONArray("campaigns");
            JSONObject joCampaign;
            for (int i = 0; i < jaCampaigns.length(); i++) {
                joCampaign = jaCampaigns.getJSONObject(i);
                // Every campaign needs a string id. A missing one throws JSONException out of
                // storeProfile after the list has already been cleared.
                if (seenSet.contains(joCampaign.getString("id"))) {
                    // if seen, skip campaign
                    if (debug) {
                        Logger.logDebug(logTag, "skipping seen campaign " + joCampaign.toString());
                    }
                    continue;
                }
                // A campaign is kept only when compareVersions(installed, min) is not 1 and
                // compareVersions(installed, max) is not -1. Missing bounds default to "0" and to
                // Integer.MAX_VALUE as text.
                String min = joCampaign.optString("minVersionAndroid", "0");
                String installed = DeviceInfo.getVersionName(context);
                if (StringUtils.compareVersions(installed, min) == 1) {
                    // skip campaign due to min version
                    if (debug) {
                        Logger.logDebug(logTag, "skipping campaign due to minVersion " + min);
                    }
                    continue;
                }
                String max = joCampaign.optString("maxVersionAndroid", String.valueOf(Integer.MAX_VALUE));
                if (StringUtils.compareVersions(installed, max) == -1) {
                    // skip campaign due to max version
                    if (debug) {
                        Logger.logDebug(logTag, "skipping campaign due to maxVersion " + max);
                    }
                    continue;
                }

                // otherwise, add campaign
                campaigns.add(joCampaign);
            }

            // broadcast on local manager for observers
            Intent intent = new Intent(ACTION_CAMPAIGNS_RECEIVED);
            // Sent after the rebuild even when every campaign was filtered out, so observers
            // re-reading getCampaigns can find it empty.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public Set<String> getSeenCampaigns() {
        return prefs.getStringSet("seenCampaigns", null);
    }

    public ProfileStore markCampaignSeen(String id) {
        Set<String> seenSet = prefs.getStringSet("seenCampaigns", null);
        if (seenSet == null) {
            seenSet = new HashSet<>();
        }
        // Adding an id already present leaves the set unchanged but still marks the profile dirty,
        // so the seen list is included in the next buildProfile.
        seenSet.add(id);
        editor.putStringSet("seenCampaigns", seenSet);
        markProfileDirty();
        if (debug) {
            Logger.logDebug(logTag, "Marked seen campaign: " + id);
        }
        return this;
    }

    public ProfileStore setTrackingEnabled(boolean enabled) {
        editor.putBoolean("trackingEnabled", enabled);
        return this;
    }

    public boolean isTrackingEnabled() {
        // Tracking counts as on until it is explicitly set off.
        return prefs.getBoolean("trackingEnabled", true);
    }

    public boolean isTrackingDisabled() {
        return !isTrackingEnabled();
    }

    public boolean isMockServerEnabled() {
        return prefs.getBoolean("developer.use_mock_server", false);
    }

    public String getMockServerAddress() {
        return prefs.getString("developer.mock_server_address", null);
    }

    /**
     * Developer switch: count accelerometer events as steps where there is no step sensor.
     */
    public boolean isMockStepSensorEnabled() {
        return prefs.getBoolean("developer.use_mock_step_sensor", false);
    }

    public boolean isMockSummaryEnabled() {
        return prefs.getBoolean("developer.mock_summary_data", false);
    }

    public Date getProfileStartDate() {
        String first;
        Date date;

        // Sources in priority order: the config's expiry date when logging is enabled, then the
        // profile's firstDate, then the registration's created time, then the install timestamp.
        if (AppConfig.DEFAULT.isLoggingEnabled()) {
            date = AppConfig.DEFAULT.getExpiryDate();

        } else if ((first = getProfileFirstDate()) != null) {
            date = DateHelper.parseDate(first);

        } else {
            Long created = getCreated();
            // With no install timestamp stored that value is -1, giving a date one millisecond
            // before the epoch.
            date = (created != null) ? new Date(created) : new Date(getInstallTimestamp());
        }

        return date;
    }

    public int getDaysSinceStart() {
        return DateHelper.daysBetween(getProfileStartDate().getTime(), System.currentTimeMillis());
    }

    public int getWeeksSinceStart() {
        return DateHelper.minutesBetween(getProfileStartDate().getTime(), System.currentTimeMillis());
    }

    public Boolean getMetricSystem() {
        // Defaults to metric, though initialize stores a locale-based value on first setup.
        return prefs.getBoolean("metricSystem", true);
    }

    public void setGcmToken(String token) {
        // Token and registration time are committed together; null removes both, after which
        // getGcmRegisteredTime gives -1.
        if (token != null) {
            editor.putString("gcm.token", token)
                    .putLong("gcm.registered", System.currentTimeMillis())
                    .commit();
        } else {
            editor.remove("gcm.token")
                    .remove("gcm.registered")
                    .commit();
        }
    }

    public String getGcmToken() {
        return prefs.getString("gcm.token", null);
    }

    public long getGcmRegisteredTime() {
        return prefs.getLong("gcm.registered", -1L);
    }

    public synchronized String getAuthorizationHeader() {
        try {
            // Built once from the stored registration and then cached. For example, userId 42 and
            // authKey "abc" join to "42:abc", which gives "Basic NDI6YWJj". A missing userId or
            // authKey surfaces as IllegalStateException.
            if (authHeader == null) {
                JSONObject reg = getRegistration();
                if (reg == null) {
                    throw new IllegalStateException("no user registration data available");
                }

                String key = reg.getString("userId")
                        + ":" + reg.getString("authKey");

                authHeader = "Basic "
                        + Base64.encodeToString(key.getBytes(), Base64.NO_WRAP);
            }

        } catch (JSONException e) {
            throw new IllegalStateException("accessing registration json object failed", e);
        }

        return authHeader;
    }

    public ProfileStore addSelectedTemplatePlace(String key) {
        // The count goes up on every call, so adding a key already in the set still increments it.
        addToStringSet("selectedTemplatePlaces", key);
        incrementNamedPlaces();
        return this;
    }

    public Set<String> getSelectedTemplatePlaces() {
        return prefs.getStringSet("selectedTemplatePlaces", Collections.EMPTY_SET);
    }

    public ProfileStore incrementNamedPlaces() {
        // The base is the stored count, and an increment still pending on the editor is not seen.
        // Two calls before a write therefore both store the stored value plus one.
        int val = prefs.getInt("countNamedPlaces", 0);
        editor.putInt("countNamedPlaces", val + 1);
        return this;
    }

    public int getNamedPlacesCount() {
        return prefs.getInt("countNamedPlaces", 0);
    }

    private void addToStringSet(String key, String value) {
        // A missing set starts empty; otherwise the stored set is extended and queued back.
        Set<String> keys = prefs.getStringSet(key, null);
        if (keys == null) {
            keys = new HashSet<>(1);
        }
        keys.add(value);
        editor.putStringSet(key, keys);
    }

    public void applyChanges() {
        // Asynchronous write of every edit pending on the shared editor; commitChanges writes
        // synchronously and reports success.
        editor.apply();
    }

    public boolean commitChanges() {
        return editor.commit();
    }

    public ProfileStore clearNamedPlaces() {
        editor.remove("countNamedPlaces");
        editor.remove("selectedTemplatePlaces");
        editor.remove("notifications.daily.last");
        return this;
    }

    public void reset(Context cxt) {
        synchronized (ProfileStore.class) {
            // Clears everything, registration included, and then initialize restores the XML and
            // locale defaults and the three default activity orders. It holds the same lock as
            // getInstance, so getInstance waits for a reset in progress.
            editor.clear().commit();
            // Dropped so the next getAuthorizationHeader rebuilds from whatever registration is
            // stored next.
            authHeader = null;
            initialize(cxt);
        }
    }

    public boolean isSessionExpired() {
        long last = getSessionLastAccess();
        long delta = System.currentTimeMillis() - last;
        // 0 means never accessed, which never counts as expired. Example: a last access 16 minutes
        // ago gives 960,000 ms, which is past the 900,000 ms limit, so the session is expired.
        return last > 0 && delta > 1000 * 60 * 15; // 15min session timeout
    }

    public long getSessionLastAccess() {
        return prefs.getLong("sessionLastAccess", 0);
    }

    public ProfileStore updateSessionAccess() {
        if (debug) {
            Logger.logDebug(logTag, "updating session last access timestamp");
        }

        editor.putLong("sessionLastAccess", System.currentTimeMillis());
        return this;
    }

    public ProfileStore updateLastSync() {
        editor.putLong("lastSyncTimestamp", System.currentTimeMillis());
        return this;
    }

    public long getLastSyncTimestamp() {
        return prefs.getLong("lastSyncTimestamp", -1L);
    }

    public boolean isFirstTimeUse() {
        // True only while no user id is stored and the flag has not been set false.
        return getUserId() == null
                && prefs.getBoolean("firstTimeUse", true);
    }

    public ProfileStore setFirstTimeUse(boolean firstTimeUse) {
        editor.putBoolean("firstTimeUse", firstTimeUse);
        return this;
    }

    public ProfileStore setFailOnError(boolean failOnError) {
        Logger.setFailOnError(failOnError);
        // Stores what Logger reports after the change, not the argument itself.
        editor.putBoolean("developer.failOnError", Logger.isFailOnError());
        return this;
    }

    public boolean isDailyNotificationsEnabled() {
        return prefs.getBoolean("notifications.daily", true);
    }

    public String getDailyNotificationLast() {
        return prefs.getString("notifications.daily.last", null);
    }

    public ProfileStore setDailyNotificationLast(String date) {
        editor.putString("notifications.daily.last", date);
        return this;
    }

    public boolean isRecordsNotificationsEnabled() {
        return prefs.getBoolean("notifications.records", true);
    }

    public boolean isExperimentalEnabled() {
        return false;
    }

    public boolean isBetaEnabled() {
        return false;
    }

    public String getAccountEmail() {
        return prefs.getString("accountEmailAddress", null);
    }

    public boolean isAccountEmailVerified() {
        return prefs.getBoolean("accountEmailVerified", false);
    }

    public ProfileStore setAccountEmail(String email, boolean verified) {
        editor.putString("accountEmailAddress", email);
        editor.putBoolean("accountEmailVerified", verified);
        return this;
    }

    public long getAccountCreated() {
        return prefs.getLong("accountCreated", 0L);
    }

    public ProfileStore setAccountCreated(long created) {
        editor.putLong("accountCreated", created);
        return this;
    }

    public ProfileStore setAccountCreatedNotified(boolean value) {
        editor.putBoolean("accountCreatedNotified", value);
        return this;
    }

    public int getTrendWindowDays() {
        return 7;
    }

    public boolean isMigrationPending() {
        return false;
    }

    /**
     * Throws IllegalArgumentException via getActivityOrder when the type has no order. Example:
     * "distance,duration,steps" gives "distance", and an empty order gives "".
     */
    public String getPrimaryActivityOrder(String acttype) {
        // get from summary
        String order = getActivityOrder(acttype);

        // return first of them
        return order.split(",")[0];
    }

    public ProfileStore applyUnitsFrom(UnitManager mgr) {
        String units;

        for (String a : ActivityTypes.ALL) {
            units = mgr.getUnitList(a);
            // dirty is true here, so a changed order marks the profile for sync; a null list from
            // the manager leaves that type alone.
            if (units != null) setActivityUnit(a, units, true);
        }

        return this;
    }

    private ProfileStore setActivityUnit(String trptyp, String units, boolean dirty) {
        String key = activityUnitKey(trptyp);
        // Compares against the stored value, so setting the order a type already has queues
        // nothing and never marks dirty.
        if (!units.equals(prefs.getString(key, null))) {
            editor.putString(activityUnitKey(trptyp), units);
            if (dirty) {
                editor.putBoolean("profile.isDirty", true);
            }
        }
        return this;
    }

    private String activityUnitKey(String trptyp) {
        // Example: "run" gives "activityUnitsrun", which isProfileKey matches by its prefix.
        return "activityUnits" + trptyp;
    }

    public ProfileStore markProfileDirty() {
        editor.putBoolean("profile.isDirty", true);
        return this;
    }

    public String getActivityOrder(String type) {
        String order = prefs.getString(activityUnitKey(type), null);
        // Only wlk, run and cyc get orders from initialize; other types have one only after a
        // profile or applyUnitsFrom supplies it.
        if (order == null) {
            throw new IllegalArgumentException("no activity order for " + type);
        }
        return order;
    }

    public ProfileStore setTermsAcceptedVersion(int version) {
        editor.putInt("termsAcceptedVersion", version);
        // Marks the profile dirty, the same as other local edits that buildProfile reports.
        markProfileDirty();
        return this;
    }

    public int getTermsAcceptedVersion() {
        return prefs.getInt("termsAcceptedVersion", -1);
    }

    public boolean hasAcceptedTerms() {
        // Version 0 counts as accepted; only the -1 default means none.
        return getTermsAcceptedVersion() > -1;
    }

    public boolean hasAcceptedLatestTerms() {
        if (debug) {
            Logger.logDebug(logTag, "hasAcceptedLatestTermsVersion, accepted: "
                    + getTermsAcceptedVersion() + ", current: " + getTermsVersion());
        }
        // When no terms version is stored it reads -1, so any accepted value, even the -1 default,
        // passes.
        return getTermsAcceptedVersion() >= getTermsVersion();
    }

    public boolean isInsideTermsPeriod() {
        return getTermsPeriodState() == 0;
    }

    public boolean isPastTermsPeriod() {
        return getTermsPeriodState() == 1;
    }

    /**
     * @return 0 if time is inside the terms period, 1 if past it, -1 if it has not started,
     * or -2 with missing data.
     */
    public int getTermsPeriodState() {
        String dateString;
        int millis;

        // A stored period of 0 passes this check and gives an empty window, so any time from term1
        // on counts as past it.
        if ((dateString = getTermsNotifyDate()) == null
                || (millis = getTermsNotifyPeriod()) == -1) {
            // return -2 for missing data
            return -2;
        }

        long term1 = DateHelper.parseDate(dateString).getTime();
        // The stored period is multiplied by 1000, so it is counted in seconds: 86,400 gives a
        // window of 86,400,000 ms, one day. The long literal keeps large periods from overflowing
        // int.
        long term2 = term1 + (1000L * millis);
        long now = System.currentTimeMillis();

        if (now < term1) {
            Logger.logDebug(logTag, "terms period has not started " + now + " < " + term1);
            return -1;
        }

        // The start is inclusive and the end exclusive, so a time equal to term2 is already past.
        if (now >= term1 && now < term2) {
            Logger.logDebug(logTag, "inside terms period " + term1 + " >= " + now + " < " + term2);
            return 0;
        }

        Logger.logDebug(logTag, "past terms period " + term2 + " > " + now);
        return 1;
    }

    public String getTermsNotifyDate() {
        return prefs.getString("termsNotifyDate", null);
    }

    public int getTermsNotifyPeriod() {
        return prefs.getInt("termsNotifyPeriod", -1);
    }

    public int getTermsVersion() {
        return prefs.getInt("termsVersion", -1);
    }

    public String getProfileFirstDate() {
        return prefs.getString("profileFirstDate", null);
    }

    final boolean isProfileKey(String key) {
        // Covers the stored settings that buildProfile sends; seen campaigns and accepted terms
        // mark the profile dirty through their own setters instead.
        return "metricSystem".equals(key)
                || "notifications.daily".equals(key)
                || "notifications.records".equals(key)
                || key.startsWith("activityUnits");
    }

    public int getReminderDays() {
        return 15;
    }

    public List<JSONObject> getCampaigns() {
        // Returns the live list, which the next profile carrying campaigns clears and refills.
        return campaigns;
    }

    public boolean isSignedOut() {
        return prefs.getBoolean("signedOut", false);
    }

    public ProfileStore setSignedOut(boolean value) {
        editor.putBoolean("signedOut", value);
        return this;
    }
}
