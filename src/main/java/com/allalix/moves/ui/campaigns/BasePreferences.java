/*
 * Holds the shared logic behind the settings screens. A subclass adds the preference XML to its
 * host and then calls initPreferences, which seeds defaults and attaches one change listener and
 * one click listener. Those listeners route back into handlePreferenceChange and
 * handlePreferenceClick. Taps on the screen are dispatched by key in handlePreferenceTreeClick,
 * which opens an activity or runs a developer action. The host must forward onResume and onPause
 * so the profile listener is registered and removed in pairs and a dirty profile starts the
 * profile service; slow work runs in AsyncTask helpers that keep a reference to this object.
 */
package com.allalix.moves.ui.campaigns;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Build;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.DateUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.allalix.moves.AccountManager;
import com.allalix.moves.AppConfig;
import com.allalix.moves.CollectorScheduler;
import com.allalix.moves.DeepLinks;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.MovesContract;
import com.allalix.moves.provider.ReportTable;
import com.allalix.moves.ui.developer.CollectionsActivity;
import com.allalix.moves.ui.developer.DailySummariesActivity;
import com.allalix.moves.ui.developer.DeviceFeaturesActivity;
import com.allalix.moves.ui.developer.PlacesActivity;
import com.allalix.moves.ui.developer.SegmentsActivity;
import com.allalix.moves.ui.phone.AccountStatusActivity;
import com.allalix.moves.util.DateHelper;
import com.allalix.moves.util.DeviceInfo;
import com.allalix.moves.util.Intents;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Various activities display app preferences. Base class contains common functionality.
 */
public abstract class BasePreferences {

    private static final boolean debug = DeepLinks.debugMode;
    static final String logTag = Logger.tagFor(BasePreferences.class);

    /**
     * Context of the hosting screen, used for strings, toasts, dialogs and starting activities and
     * services, so it must be able to show UI.
     */
    final Context context;
    /**
     * Settings store taken from the scheduler in the constructor; package-visible so the helper
     * listeners and tasks can read it and change the user.
     */
    final ProfileStore profile;
    /**
     * Scheduler for the collector and notifications; DailyNotificationRunnable reaches it through
     * this field.
     */
    final CollectorScheduler app;
    private final AccountManager account;

    /**
     * Bound to the looper of the thread that builds this object; it runs the delayed daily
     * notification change.
     */
    private Handler handler = new Handler();

    /**
     * One instance shared by every preference given click handling; each click calls back into
     * handlePreferenceClick.
     */
    private Preference.OnPreferenceClickListener clickListener = new PreferenceClickListener(this);
    private final Preference.OnPreferenceChangeListener changeListener = new PreferenceChangeListener(this);

    /**
     * Must run before the subclass adds any XML, so the inflated preferences read and write the
     * private moves_prefs file rather than the default one.
     */
    public BasePreferences(Context context, PreferenceManager pm) {
        this.context = context;
        this.app = CollectorScheduler.create(this.context);
        this.profile = this.app.getSettings();
        this.account = AccountManager.create(context);

        pm.setSharedPreferencesName("moves_prefs");
        pm.setSharedPreferencesMode(Context.MODE_PRIVATE);
    }

    /**
     * Expects the XML to be added already, because each bound key is looked up and a missing one
     * throws IllegalArgumentException.
     */
    public void initPreferences() {
        //load defaults
        PreferenceManager.setDefaultValues(context, "moves_prefs", Context.MODE_PRIVATE, R.xml.m_preferences_normal, false);
        // With readAgain false, the defaults for each XML are written only the first time, so
        // values the user changed are kept; developer defaults are seeded even when that screen is
        // not shown.
        PreferenceManager.setDefaultValues(context, "moves_prefs", Context.MODE_PRIVATE, R.xml.m_preferences_developer, false);

        //link key settings
        registerChangeListeners();

        //developer description
        if(isDeveloperMode()) {
            showDeveloperSettings();
        }
    }

    abstract protected Preference findPreference(String key);

    protected final boolean isDeveloperMode() {
        // developer settings stay off whatever the build
        AppConfig.DEFAULT.isDebugBuild();
        return false;
    }

    /**
     * Updates the account entry and starts listening to profile changes.
     */
    public void onResume() {
        // Runs on each resume, so the entry shows the sign-in state at that moment; the listener
        // registered next is removed again in onPause.
        updateAccountPreference();
        profile.registerListener();
    }

    /**
     * Undoes the registration made in onResume; a profile left dirty by edits on this screen is
     * then handed to the profile service.
     */
    public void onPause() {
        profile.unregisterListener();
        if(profile.isProfileDirty()) {
            if(debug) {
                Logger.logDebug(logTag, "profile dirty after settings paused, reques sync");
            }
            profile.startProfileService(context);
        }
    }

    private void registerChangeListeners() {
        // Only these three keys get change handling at start; the developer keys are bound in
        // showDeveloperSettings.
        bindPreference("trackingEnabled", null, changeListener);
        bindPreference("metricSystem", null, changeListener);
        bindPreference("notifications.daily", null, changeListener);
    }

    private void updateAccountPreference() {
        // Assumes the loaded XML defines an account entry; a null lookup would fail at setTitle.
        Preference accountPref = findPreference("account");
        if(account.isSignedIn()) {
            accountPref.setTitle(account.getAccountName());
            // Clearing the summary removes the no-account hint that the other branch sets.
            accountPref.setSummary(null);
        }
        else { //default title
            accountPref.setTitle(R.string.m_preferences_account_no_account_title);
            accountPref.setSummary(R.string.m_preferences_account_no_account_summary);
        }
    }

    private Preference bindPreference(String key, Preference.OnPreferenceClickListener clickListener, Preference.OnPreferenceChangeListener changeListener) {
        return configurePreference(key, this.clickListener, changeListener, null, -1);
    }

    /**
     * Looks up the key, optionally sets a summary built from a string resource and its arguments,
     * and attaches whichever listeners are non-null. A summaryResource of -1 leaves the summary
     * untouched. A missing key throws IllegalArgumentException instead of returning null.
     */
    private Preference configurePreference(String key, Preference.OnPreferenceClickListener clickListener,
            Preference.OnPreferenceChangeListener changeListener, Object tag, int summaryResource, Object... summaryArgs) {
        Preference preference = findPreference(key);
        if(preference == null) {
            throw new IllegalArgumentException("no such property: "+key);
        }
        if(summaryResource != -1) {
            preference.setSummary(getFormattedString(summaryResource, summaryArgs));
        }
        if(clickListener != null) {
            preference.setOnPreferenceClickListener(clickListener);
        }

        if(changeListener != null) {
            preference.setOnPreferenceChangeListener(changeListener);
        }
        return preference;
    }

    private String getString(int id) {
        return this.context.getString(id);
    }

    private String getFormattedString(int id, Object... args) {
        // Follows String.format rules, so each argument fills the matching placeholder in the
        // resource.
        return this.context.getString(id, args);
    }

    final ContentResolver getContentResolver() {
        return this.context.getContentResolver();
    }

    private void startService(Intent intent) {
        this.context.startService(intent);
    }

    private void startActivity(Intent intent) {
        this.context.startActivity(intent);
    }

    /**
     * Only the developer user id entry reacts; returning true marks every click as consumed.
     */
    boolean handlePreferenceClick(Preference preference) {
        String key = preference.getKey();
        if("m_preference_developer_user_id".equals(key)) {
            this.showEditUserDialog();
        }
        return true;
    }

    /**
     * Returns true for every key, matched or not, so the preference stores the new value; only an
     * unparsable creation date stops the change, by throwing.
     */
    boolean handlePreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();

        if("trackingEnabled".equals(key)) {
            if(Boolean.TRUE.equals(newValue)) {
                // The setting is committed before the collector starts or stops; a newValue that
                // is not a Boolean matches neither branch and changes nothing.
                profile.setTrackingEnabled(true).commitChanges();
                app.startCollector(true);
            }
            else if(Boolean.FALSE.equals(newValue)) {
                profile.setTrackingEnabled(false).commitChanges();
                app.stopCollector("pref-change");
            }
        }
        else if("collector.motion.detect_sensor_delay".equals(key)) {
            // Only enabling starts a measurement, and SensorDelayTask shows its result as a toast;
            // turning it off just stores the value.
            boolean enabled = ((Boolean) newValue).booleanValue();
            if(enabled) {
                new SensorDelayTask(this, this.context, Sensor.TYPE_ACCELEROMETER).execute(new Integer[]{20});
            }
        }
        else if("m_preference_developer_user_created".equals(key)) {
            String summary = (String) newValue;
            try {
                // The text must match yyyyMMdd; the parsed midnight in the default time zone, in
                // milliseconds, becomes the profile's creation time.
                long created = new SimpleDateFormat("yyyyMMdd").parse(summary).getTime();
                profile.setCreated(created);
            }
            catch(ParseException px) {
                throw new IllegalArgumentException("could not parse summary date from: "+summary, px);
            }
        }
        else if("m_preference_developer_user_server".equals(key)) {
            String server = (String) newValue;
            this.profile.setServer(server);
            ApiClientProvider.reset();
        }
        else if("notifications.daily".equals(key)) {
            boolean enabled = ((Boolean) newValue).booleanValue();

            // The schedule change runs 200 ms later on the handler's thread, after this listener
            // has returned true and the value has been stored.
            this.handler.postDelayed(new DailyNotificationRunnable(this, enabled), 200);
        }


        return true;
    }

    /**
     * Package-visible so UserEditClickListener can call it again after the user changes. Each call
     * rebuilds the summaries from the profile, rebinds the listeners and restarts the record
     * count.
     */
    final void showDeveloperSettings() {
        configurePreference("m_preference_developer_user_id", clickListener, null, null,
                R.string.m_preferences_developer_category_user_id_summary, profile.getUserId());

        Long developer_user_created_date = profile.getCreated();
        // The summary shows the stored creation time as date and time in the device locale.
        configurePreference("m_preference_developer_user_created", null, changeListener, null,
                R.string.m_preferences_developer_category_user_created_summary,
                DateUtils.formatDateTime(context, developer_user_created_date != null ? developer_user_created_date
                        .longValue() : 0, // 0 when no creation time is stored
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));

        configurePreference("m_preference_developer_user_server", null, changeListener, null,
                R.string.m_preferences_developer_category_user_server_summary, profile.getServer());

        configurePreference("m_preference_developer_user_secret", null, null, null,
                R.string.m_preferences_developer_category_user_secret_summary, profile.getAuthKey());

        bindPreference("collector.motion.detect_sensor_delay", null, changeListener);

        // The count runs in the background, and the summary is filled in when the task finishes.
        runDatabaseReport(findPreference("developer.data.report"));

        //about summary
        this.showAboutSummary(findPreference("about"));

    }

    /**
     * Returns true for the three web pages, backup, the four data screens, export, import and data
     * clean. Every other key returns false, including unknown ones.
     */
    public boolean handlePreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // only some keys report the click as consumed
        boolean handled = true;
        String key = preference.getKey();
        if("info.faq".equals(key)) {
            this.startActivity(Intents.viewWebPageIntent(context, getString(R.string.m_url_faq),
                    getString(R.string.m_activity_title_faq)));
        }
        else if("info.privacy".equals(key)) {
            this.startActivity(Intents.viewWebPageIntent(context, getString(R.string.m_url_privacy),
                    getString(R.string.m_activity_title_privacy)));
        }
        else if("info.termsOfUse".equals(key)) {
            this.startActivity(Intents.viewWebPageIntent(context, getString(R.string.m_url_terms),
                    getString(R.string.m_activity_title_terms)));
        }
        else if("account".equals(key)) {
        	this.startActivity(new Intent(context, AccountStatusActivity.class));
            handled = false;
        }
        else if("developer.backup".equals(key)) {
            this.backupDatabase();
        }
        else if("developer.collections".equals(key)) {
            this.startActivity(new Intent(context, CollectionsActivity.class));
        }
        else if("developer.summaries".equals(key)) {
            this.startActivity(new Intent(context, DailySummariesActivity.class));
        }
        else if("developer.segments".equals(key)) {
            this.startActivity(new Intent(context, SegmentsActivity.class));
        }
        else if("developer.places".equals(key)) {
            this.startActivity(new Intent(context, PlacesActivity.class));
        }
        else if("developer.user.export".equals(key)) {
            this.exportUser();
        }
        else if("developer.user.import".equals(key)) {
            this.importUser();
        }
        else if("developer.data.clean".equals(key)) {
            this.cleanData();
        }
        else if("developer.user.gcm".equals(key)) {
            this.showGcmToken();
            handled = false;
        }
        else if("developer.crash".equals(key)) {
            this.crashApp();
            handled = false;
        }
        else if("developer.deviceFeatures".equals(key)) {
            this.startActivity(new Intent(this.context, DeviceFeaturesActivity.class));
            handled = false;
        }
        else if("developer.reset".equals(key)) {
            this.resetData();
            handled = false;
        }
        else if("developer.data.report".equals(key)) {
            // Tapping the report entry recounts the records and updates its own summary.
            this.runDatabaseReport(preference);
            handled = false;
        }
        else if("developer.dailyNotification".equals(key)) {
            this.triggerDailyNotification();
            handled = false;
        }
        else if("developer.weeklyNotification".equals(key)) {
            this.triggerWeeklyNotification();
            handled = false;
        }
        else if("developer.failOnError".equals(key)) {
            boolean flag = Logger.isFailOnError();
            Logger.setFailOnError(!flag);
            handled = false;
        }
        else if("developer.clear.records".equals(key)) {
            this.clearRecords();
            handled = false;
        }
        else if("developer.notifyRecords".equals(key)) {
            this.notifyRecords();
            handled = false;
        }
        else if("developer.fakeNewTerms".equals(key)) {
            this.fakeTermsChange();
            handled = false;
        }
        else {
            handled = false;
        }
        return handled;
    }

    /**
     * Builds two stacked, empty text fields. The Change button hands them to
     * UserEditClickListener, which reads them only when pressed; Cancel has no listener and just
     * closes the dialog.
     */
    private void showEditUserDialog() {
        EditText userIdText = new EditText(context);
        EditText authKeyText = new EditText(context);
        LinearLayout layout = new LinearLayout(context);

        ViewGroup.LayoutParams layoutParams =  new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(userIdText);
        layout.addView(authKeyText);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("New user id and password").setTitle("Edit user").setCancelable(true).
            setView(layout).
            setNegativeButton("Cancel", null).
            setPositiveButton("Change", new UserEditClickListener(this, userIdText, authKeyText));

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void runDatabaseReport(Preference preference) {
        (new DatabaseReportTask(this, preference)).execute();
    }

    private void showAboutSummary(Preference aboutPreference) {
        // Rebuilt each time developer settings are shown, from the app version, device name, and
        // Android release with its API level.
        aboutPreference.setSummary("Moves "+ DeviceInfo.getVersionString(this.context)+
            ", Device "+DeviceInfo.getDeviceName(this.context)+
            ", Android "+ Build.VERSION.RELEASE+" ("+Build.VERSION.SDK_INT+")");
    }

    private void triggerDailyNotification() {
        // clear the last shown time
        profile.setDailyNotificationLast(null).commitChanges();
        app.unscheduleDailyNotifications();
        app.scheduleDailyNotification(20);
    }

    private void triggerWeeklyNotification() {
    }

    private void clearRecords() {
        ReportTable.deleteReport(getContentResolver(), ReportTable.recordsUri);
    }

    private void notifyRecords() {
        startService(Intents.activityNotificationIntent(context, null, true));
    }

    private void backupDatabase() {
        (new BackupTask(this)).execute();
    }

    private void exportUser() {
    }

    private void importUser() {
    }

    private void cleanData() {
        // Deletes through the content resolver on the calling thread, then confirms with a short
        // toast.
        MovesContract.deleteAllData(getContentResolver());
        Toast.makeText(context, "All data removed", Toast.LENGTH_SHORT).show();
    }

    private void resetData() {
        profile.clearNamedPlaces().commitChanges();
    }

    private void showGcmToken() {
        String gcm = profile.getGcmToken();
        Logger.logDebug(logTag, "GCM token: "+gcm);
        Toast.makeText(context, "GCM token: "+gcm+
            ", created: "+
            DateUtils.formatDateTime(context, profile.getGcmRegisteredTime(),
            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME),
            Toast.LENGTH_LONG).show();
    }

    private void crashApp() {
        throw new IllegalStateException("Crashing app on purpose from Developer Settings");
    }

    /**
     * Stores profile data announcing a terms version one above the accepted one, with tomorrow as
     * the notify date. The version is never below 1: an accepted version of 3 gives 4, while -1
     * gives max(0, 1) = 1.
     */
    private void fakeTermsChange() {
        int local_version = profile.getTermsAcceptedVersion();
        int next_version = Math.max(local_version + 1, 1);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Tomorrow is the current time plus one calendar day, formatted by DateHelper.
        String tomorrow_string = DateHelper.formatDate(tomorrow.getTime());
        try {
            JSONObject fake_profile = new JSONObject()
                    .put("preferences", new JSONObject()
                            .put("features", new JSONObject()
                                    .put("termsVersion", next_version)
                                    .put("termsNotifyDate", tomorrow_string)
                                    .put("termsNotifyPeriod", 10)));

            // The fake values are nested under preferences and then features before being stored.
            profile.storeProfile(fake_profile);
            Toast.makeText(context, "Set new terms version to: "+next_version+", accepted: "+local_version, Toast.LENGTH_SHORT).show();
        }
        catch (JSONException e) {
            // storeProfile is never reached when building the JSON fails, so the profile is
            // unchanged and only the log records it.
            Logger.logError(logTag, "failed creating fake terms change");
        }
    }

}
