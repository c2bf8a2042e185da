/*
 * Runs on the IntentService worker thread and handles three actions: the daily action posts a
 * summary notification for yesterday's walking, running and cycling totals and then updates
 * personal records against yesterday's summary. The weekly action only resets `today`, and the
 * update action re-checks records against the summary URI carried in the intent. Records are
 * loaded from the content provider, built from scratch when absent, or compared record by record
 * with the changed day and recalculated when needed. New records dated yesterday are then notified
 * and their `notified` flags stored. Failures are logged and reported as events through the shared
 * CollectionManager.
 */
package com.allalix.moves.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.R;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.AppConfig;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.DailySummaryTable;
import com.allalix.moves.provider.MovesContract;
import com.allalix.moves.ui.model.GsonObjectFactory;
import com.allalix.moves.ui.model.RecordsModel;
import com.allalix.moves.ui.model.SummaryModel;
import com.allalix.moves.ui.phone.SummaryActivity;
import com.allalix.moves.util.DatabaseFiles;
import com.allalix.moves.util.DateHelper;
import com.allalix.moves.util.MeasureUnit;
import com.allalix.moves.util.ResourceUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class ActivityNotificationService extends IntentService {

    /**
     * Callers must set one of these three actions; any other action is only logged as an error.
     */
    public static final String notifyDailyAction = AppConfig.actionKey("ACTION_NOTIFY_DAILY");
    public static final String notifyWeeklyAction = AppConfig.actionKey("ACTION_NOTIFY_WEEKLY");
    public static final String updateRecordsAction = AppConfig.actionKey("ACTION_UPDATE_RECORDS");

    /**
     * When true, the daily notification is shown even if one was already shown for the day, and
     * the last-notified date is left unchanged.
     */
    public static final String forceExtra = AppConfig.extraKey("EXTRA_FORCE");
    /**
     * Read only for the update-records action; the daily action always asks for notifications.
     */
    public static final String notificationsExtra = AppConfig.extraKey("EXTRA_NOTIFICATIONS");

    private static final String logTag = Logger.tagFor(ActivityNotificationService.class);
    private static final boolean debug = DeepLinks.debugMode;

    /**
     * Reused by joinTexts, which clears it first; this works because IntentService handles intents
     * one at a time on a single worker thread.
     */
    private final StringBuilder textBuilder = new StringBuilder();
    private ProfileStore prefs;
    private CollectionManager collectionManager;

    /**
     * Holds the eight-digit year, month, day form of the last daily notification date, written by
     * formatDate and read back by parseDate.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Set by showDailyNotification and resetToday; it is only read when storing the last-notified
     * date.
     */
    private Date today;

    public ActivityNotificationService() {
        super(logTag);
    }

    /**
     * Both collaborators must be ready before onHandleIntent, which uses them for every action and
     * for error reporting.
     */
    @Override public void onCreate() {
        super.onCreate();
        prefs = ProfileStore.getInstance(this);
        collectionManager = CollectionManager.getInstance(this);
    }

    /**
     * The daily branch notifies first and then updates records, so a failure in the notification
     * skips the record update for that intent.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (debug) Logger.logDebug(logTag, "onHandleIntent: " + intent);

        try {
            final String action = intent.getAction();
            final boolean force = intent.getBooleanExtra(forceExtra, false);
            if (notifyDailyAction.equals(action)) {
                showDailyNotification(force);
                updateRecords(DailySummaryTable.yesterdayUri(), true);
            } else if (notifyWeeklyAction.equals(action)) {
                resetToday(force);
            } else if (updateRecordsAction.equals(action)) {
                updateRecords(intent.getData(), intent.getBooleanExtra
                        (ActivityNotificationService.notificationsExtra, false));
            } else {
                Logger.logError(logTag, "unsupported action: " + action);
            }

            // The flush sits inside the try, so it is skipped when an exception escapes a branch;
            // the event added in the catch is only queued.
            collectionManager.flush();

        } catch (Exception ex) {
            Logger.logError(logTag, "generating notification failed", ex);
            reportEvent(MovesContract.Event.create("service", "generating notification failed", ex));
        }
    }

    private void reportEvent(MovesContract.Event event) {
        collectionManager.addEvents(event);
    }

    /**
     * Both paths return quietly when the history is incomplete or too short, and any exception
     * while working on records is reported under the "other" category instead of reaching
     * onHandleIntent.
     */
    private void updateRecords(Uri summaryUri, boolean showNotifications) {
        if (debug) Logger.logDebug(logTag, "updating records for " + summaryUri
                + ", showNotifications: " + showNotifications);

        final ContentResolver contentResolver = getContentResolver();
        // Records computed over partly loaded history would be wrong, so nothing is calculated
        // until every day is present.
        if (DailySummaryTable.hasUnloadedDays(this)) {
            reportEvent(MovesContract.Event.create("service", "user history not full loaded, "
                    + "cannot calculate records", null));
            return;
        }

        final int userDays = ProfileStore.getInstance(this).getDaysSinceStart();
        // Monthly implies all-time, so the check below reduces to fewer than 3 days: with 10 days
        // only all-time records are built, with 40 both kinds, with 2 none.
        final boolean allTime = userDays >= 3;
        final boolean monthly = userDays >= 31;
        if (!allTime && !monthly) {
            Logger.logDebug(logTag, "not enough user history, days: " + userDays);
            return;
        }

        try {
            RecordsModel records = RecordsModel.load(contentResolver);
            if (records == null) {
                if (debug) Logger.logDebug(logTag, "no previous records, creating from scratch");

                records = new RecordsModel();
                final long start = SystemClock.uptimeMillis();
                // Sums the counts returned by the two calculations and is used only for the log
                // line.
                int days = 0;
                if (allTime) {
                    int count = RecordsModel.calculateAllTime(contentResolver, records);
                    days += count;
                }
                if (monthly) {
                    int count = RecordsModel.calculateMonthly(contentResolver, records);
                    days += count;
                }

                // Nothing is stored here, so the next run tries again from scratch.
                if (!records.hasRecords()) {
                    Logger.logDebug(logTag, "enough user history but no records");
                    return;
                }

                final long elapsed = SystemClock.uptimeMillis() - start;
                Logger.logDebug(logTag, "records calculated in " + elapsed + "ms, over "
                    + days + " records: " + records);

                // Notifying before storing lets showRecordNotification set the notified flags,
                // which the store call below then persists; that is why store is false here.
                if (showNotifications && prefs.isRecordsNotificationsEnabled()) {
                    notifyNewRecords(records, false);
                }
                RecordsModel.store(contentResolver, records, true);
            } else {
                if (debug) Logger.logDebug(logTag, "updating existing records against summary: "
                        + summaryUri);

                // Set by any of the cases below; a single recalculation then covers all of them.
                boolean calculate = false;
                final String summaryDate = DailySummaryTable.dateOf(summaryUri);
                final SummaryModel updated = DailySummaryTable.querySummary(contentResolver,
                        summaryUri);

                // Outcomes per record: the activity is missing from the record's own day, so
                // recalculate; compareTo gives 0, so no change; a negative result on the record's
                // own day recalculates; a positive result on another day clears notified and
                // recalculates; a positive result on the same day is only logged; a negative
                // result on another day is ignored.
                for (RecordsModel.ActivityRecord record : records.allRecords()) {
                    final SummaryModel.Activity activityFromSummary = updated
                            .getActivityByType(record.activity);
                    if (debug) Logger.logDebug(logTag, "comparing existing record: "
                            + record + ", with updated activity: " + activityFromSummary);

                    if (activityFromSummary == null) {
                        if (record.day.equals(summaryDate)) {
                            // activity does not exist anymore in the record's day, recalculate
                            if (debug) Logger.logDebug(logTag, "no such activity anymore, recalculating");
                            calculate = true;
                        }
                        continue;
                    }

                    int result = record.compareTo(activityFromSummary);
                    if (result == 0) {
                        if (debug) Logger.logDebug(logTag, "no change in records for activity: "
                                + record.activity);
                        continue;
                    }

                    if (result < 0) {
                        if (record.day.equals(summaryDate)) {
                            if (debug) Logger.logDebug(logTag, "activity value has decreased, "
                                    + "re-calculate records");
                            calculate = true;
                        }
                    } else if (!record.day.equals(summaryDate)) {
                        if (debug) Logger.logDebug(logTag, "higher activity value, previous "
                                + "record: " + record.day + ", new: " + summaryDate
                                + ", activity: " + record.activity);
                        // Clearing the flag lets notifyNewRecords show the record again if the
                        // recalculated record is dated yesterday.
                        record.notified = false; // mark for re-notification
                        calculate = true;
                    } else {
                        if (debug) Logger.logDebug(logTag, "record value for has increased "
                                + "for day: " + summaryDate);
                    }
                }

                // the summary may hold values that would qualify as records
                if (records.containsNewRecords(updated)) {
                    if (debug) Logger.logDebug(logTag, "updated record has values that would "
                            + "qualify as records, recalc");
                    calculate = true;
                }

                // Recalculates only the kinds the user's history allows and stores the result
                // itself.
                if (calculate) {
                    RecordsModel.calculateAllAndStore(contentResolver, records,
                            monthly, allTime);
                }

                if (debug) Logger.logDebug(logTag, "done updating records for new summary data, "
                        + "new records: " + records);

                // Here store is true, because this path has no later store that would persist the
                // notified flags.
                if (showNotifications && prefs.isRecordsNotificationsEnabled()) {
                    notifyNewRecords(records, true);
                }
            }
        } catch (Exception ex) {
            Logger.logError(logTag, "updating records failed", ex);
            reportEvent(MovesContract.Event.create("other", "updating records failed", ex));
        }
    }

    /**
     * Compacts the records first, then notifies every monthly and all-time record that is dated
     * yesterday and not yet notified. It writes back only when something was shown and the caller
     * asked for it.
     */
    private void notifyNewRecords(RecordsModel records, boolean store) {
        records.compact();

        boolean updated = false;
        for (RecordsModel.ActivityRecord record : records.monthlyRecords) {
            if (!record.notified && DateHelper.isYesterday(record.getDate())) {
                showRecordNotification(record);
                updated = true;
            }
        }
        for (RecordsModel.ActivityRecord record : records.allTimeRecords) {
            if (!record.notified && DateHelper.isYesterday(record.getDate())) {
                showRecordNotification(record);
                updated = true;
            }
        }
        if (updated && store) {
            RecordsModel.store(getContentResolver(), records, true);
        }
    }

    /**
     * Shows one record using the user's primary unit for the activity, for example duration, and
     * the value for that unit parsed from the record's stored activity JSON. Only types 2
     * (monthly) and 1 (all-time) are handled; any other type throws, and updateRecords reports the
     * exception.
     */
    private void showRecordNotification(RecordsModel.ActivityRecord record) {
        if (debug) Logger.logDebug(logTag, "building notification from record: " + record);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        final String unit = prefs.getPrimaryActivityOrder(record.activity);
        final long count = GsonObjectFactory.parseSummaryActivity(record.recordActivity)
                .getValueForUnit(unit).longValue();
        final Date date = DailySummaryTable.parseDate(record.day);

        final String content = formatRecordContent(R.string.m_notif_record_content,
                record.activity, unit, count, date);
        final String title;
        final int id;

        if (record.type == 2) {
            title = getString(R.string.m_notif_record_title_monthly);
            // Both types give the same id for a given activity, so a later notify with that id
            // replaces the earlier notification.
            id = Math.abs(record.activity.hashCode()) + 100;
        } else if (record.type == 1) {
            title = getString(R.string.m_notif_record_title_all_time);
            id = Math.abs(record.activity.hashCode()) + 100;
        } else {
            throw new IllegalArgumentException("unsupported record type: " + record.type);
        }

        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setSmallIcon(R.drawable.m_ic_notification_icon);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setContentIntent(contentIntentForDate(DailySummaryTable.parseDate(record.day)));
        builder.setAutoCancel(true);
        builder.setTicker(title + " " + content);

        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(id, builder.build());
        // Set only after notify succeeds; the caller decides whether the flag is stored.
        record.notified = true;
    }

    /**
     * Shows at most one unforced daily notification per day and records today's date afterwards.
     */
    private void showDailyNotification(boolean force) {
        today = DateHelper.startOfToday();

        final String lastNotifyDate = prefs.getDailyNotificationLast();
        // A missing last date gives Integer.MAX_VALUE, so the first ever run always notifies.
        final int deltaDays = lastNotifyDate != null ? daysSince(lastNotifyDate) : Integer.MAX_VALUE;
        // daysSince subtracts one from DateHelper.daysBetween, so the notification is skipped
        // unless forced whenever daysBetween reports at most one day.
        if (deltaDays < 1 && !force) {
            Logger.logWarning(logTag, "not creating daily activity notification, already notified "
                    + "for: " + lastNotifyDate + ", delta: " + deltaDays);
            return;
        }

        if (debug) Logger.logDebug(logTag, "creating daily notification, days delta: "
                + deltaDays + ", force: " + force);

        // spanDays serves both as the number of days back (yesterday) and as the notification id,
        // so each daily notification replaces the previous one.
        final int spanDays = 1;
        final String[] lines = buildDailyLines(spanDays, 1);
        if (lines != null) {
            showInboxNotification(spanDays, R.string.m_notification_title_activity_daily, 1, lines);
        } else {
            Logger.logWarning(logTag, logTag);
        }

        // Forced runs leave the stored date alone, so the regular run later that day still fires.
        if (!force) {
            prefs.setDailyNotificationLast(formatDate(today)).commitChanges();
        }
    }

    /**
     * Queries the summaries ending `days` days ago and covering `span` days, oldest first. For
     * example, days 3 and span 2 give to = 3 days ago and from = 4 days ago; the daily call (1, 1)
     * gives yesterday for both.
     */
    private String[] buildDailyLines(int days, int span) {
        final SummaryAggregator aggregator = new SummaryAggregator(prefs);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        final String to = DailySummaryTable.formatDate(calendar.getTime());
        calendar.add(Calendar.DAY_OF_MONTH, -(span - 1));
        final String from = DailySummaryTable.formatDate(calendar.getTime());

        final String[] columns = { "data" };
        final String selection = "sdate >=? AND sdate<=?";
        final String[] selectionArgs = { from, to };
        final String orderBy = "sdate ASC";

        final Cursor cursor = getContentResolver().query(DailySummaryTable.contentUri,
                columns, selection, selectionArgs, orderBy);
        try {
            final int count = cursor.getCount();
            // An empty result throws; onHandleIntent catches and reports it, and the last-notified
            // date is not stored.
            if (count == 0) {
                throw new IllegalStateException("no data to create notification report from");
            }
            // A partial range is reported but still used for the notification.
            if (count != span) {
                final String error = "notification report asked for " + span + " has "
                        + count + " days";
                Logger.logError(logTag, error);
                reportEvent(MovesContract.Event.create("service", error, null));
            }

            while (cursor.moveToNext()) {
                // Column 0 is the requested "data" column holding each day's summary JSON.
                aggregator.addSummary(GsonObjectFactory.parseSummary(cursor.getString(0)));
            }
        } finally {
            DatabaseFiles.closeQuietly(cursor);
        }

        return formatActivityLines(aggregator);
    }

    /**
     * Posts a low-priority notification whose text is the joined lines and whose tap opens the day
     * `startOffset` days back; the expanded inbox style is used only for two or more lines.
     */
    private void showInboxNotification(int id, int titleRes, int startOffset, String[] lines) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        final String title = getString(titleRes);
        final String text = joinTexts(lines);

        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.m_ic_notification_icon);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setContentIntent(contentIntentForDaysAgo(startOffset));
        builder.setAutoCancel(true);
        builder.setTicker(text);

        // add multiple lines of text if there is more than 1 summary
        if (lines != null && lines.length > 1) {
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            for (String line : lines) {
                style.addLine(line);
            }
            style.setBigContentTitle(title);
            builder.setStyle(style);
        }

        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(id, builder.build());
    }

    /**
     * Math.abs makes both 1 and -1 mean yesterday.
     */
    private PendingIntent contentIntentForDaysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -Math.abs(days));
        return contentIntentForDate(calendar.getTime());
    }

    /**
     * Opens SummaryActivity on the given date's summary URI; the date in the data URI keeps
     * intents for different days apart, and FLAG_UPDATE_CURRENT refreshes an existing matching
     * PendingIntent.
     */
    private PendingIntent contentIntentForDate(Date date) {
        return PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW,
                DailySummaryTable.buildUriForDate(date), this, SummaryActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addCategory(Intent.CATEGORY_LAUNCHER),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Joins lines with ", " and lowercases every line after the first, so "Walking 5 km" and
     * "Running 20 min" become "Walking 5 km, running 20 min". A null or empty array gives the
     * no-activity text.
     */
    private String joinTexts(String[] lines) {
        textBuilder.setLength(0);

        final int length = lines != null ? lines.length : 0;
        if (length == 0) {
            textBuilder.append(getString(R.string.m_notification_text_no_activity));
        } else {
            for (int idx = 0; idx < length; ++idx) {
                if (idx > 0) {
                    textBuilder.append(lines[idx].toLowerCase());
                } else {
                    textBuilder.append(lines[idx]); // first line keeps its case
                }
                textBuilder.append(", ");
            }
            final int newLength = textBuilder.length();
            // Each appended line is followed by a separator, so exactly the last two characters
            // are the trailing ", ".
            textBuilder.delete(newLength - 2, newLength); // remove last separator
        }

        return textBuilder.toString();
    }

    /**
     * Builds one line per known activity present in the aggregator, with the aggregated unit and
     * total and no day.
     */
    private String[] formatActivityLines(SummaryAggregator aggregator) {
        final String[] lines = new String[aggregator.totals.size()];
        int idx = 0;

        // This fixed order sets the order of the notification lines.
        final String[] activities = new String[] {
                "wlk",
                "run",
                "cyc"
        };

        for (int i = 0; i < activities.length; ++i) {
            final String activity = activities[i];
            if (aggregator.totals.containsKey(activity)) {
                final ActivityTotal total = aggregator.totals.get(activity);
                lines[idx] = formatRecordContent(R.string.m_notif_daily_text,
                        activity, total.type, total.total, null);
                idx += 1;
            }
        }

        // Only the filled lines: totals can hold activities other than these three.
        return Arrays.copyOf(lines, idx);
    }

    /**
     * Fills a format string with four arguments in this order: the long activity title, the
     * formatted count, the unit label and the relative day (null when no date is given). Unknown
     * activity codes or units are logged and replaced with a generic title or an empty label.
     */
    private String formatRecordContent(int format, String activity,
                                       String unit, long count, Date date) {
        final Resources resources = getResources();
        // Distance labels and formatting follow the user's metric or imperial setting.
        final MeasureUnit measureUnit = prefs.getMetricSystem() ? MeasureUnit.METRIC
                : MeasureUnit.IMPERIAL;
        final String day = (date != null) ? DateHelper.formatRelativeDay(this, date.getTime(),
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE) : null;

        final String activityText;
        if ("wlk".equals(activity)) {
            activityText = getString(R.string.m_activity_title_walking_long);
        } else if ("run".equals(activity)) {
            activityText = getString(R.string.m_activity_title_running_long);
        } else if ("cyc".equals(activity)) {
            activityText = getString(R.string.m_activity_title_cycling_long);
        } else {
            Logger.logError(logTag, "bad activity: " + activity);
            activityText = getString(R.string.m_activity_title_unknown);
        }

        final String count_str, units;
        if ("distance".equals(unit)) {
            units = measureUnit == MeasureUnit.METRIC
                    ? getString(R.string.m_activity_unit_distance_km)
                    : getString(R.string.m_activity_unit_distance_mile);
            count_str = ResourceUtils.formatDistance(resources,
                    measureUnit, count);
        } else if ("duration".equals(unit)) {
            units = getString(R.string.m_activity_unit_duration_minutes);
            count_str = ResourceUtils.formatDuration(null, count);
        } else if ("steps".equals(unit)) {
            units = getString(R.string.m_activity_unit_steps);
            count_str = ResourceUtils.formatCount(count);
        } else {
            Logger.logError(logTag, "cannot format notification, unsupported "
                    + "activity unit: " + unit);
            // For an unknown unit the raw number is shown with no label.
            units = "";
            count_str = String.valueOf(count);
        }

        return getString(format, activityText, count_str, units, day);
    }

    /**
     * Throws IllegalStateException through parseDate if the stored string is not in the yyyyMMdd
     * form.
     */
    private int daysSince(String dateString) {
        // days between the given date and today, minus one
        final Date past = parseDate(dateString);
        final Date today = DateHelper.startOfToday();

        return DateHelper.daysBetween(past.getTime(), today.getTime()) - 1;
    }

    private void resetToday(boolean force) {
        // only resets the current day
        today = DateHelper.startOfToday();
    }

    /**
     * Wrapping ParseException in an unchecked exception lets it reach the catch in onHandleIntent.
     */
    private Date parseDate(String dateString) {
        try {
            return dateFormat.parse(dateString);
        } catch (ParseException ex) {
            throw new IllegalStateException("unexpected parse exception for date: " + dateString);
        }
    }

    /**
     * Produces the string that parseDate later reads back.
     */
    private String formatDate(Date date) {
        return dateFormat.format(date);
    }

}
