/*
 * Drives the daily notification and personal records through the services under Robolectric. The
 * daily test fires the scheduled alarm, runs the summary sync it starts, then runs the
 * notification start that the sync sends, and reads the posted notification. The records tests
 * write daily summaries straight into the provider, start a records update for yesterday, and
 * check whether records are stored and a record notification is posted. Services finish off the
 * test thread, so results are polled with waitFor or the main looper is idled.
 */
package com.allalix.moves.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.CollectorScheduler;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.provider.DailySummaryTable;
import com.allalix.moves.provider.ReportTable;
import com.allalix.moves.ui.model.RecordsModel;
import com.allalix.moves.util.Intents;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/** The daily activity notification and personal records with their notifications. */
public class ActivityNotificationServiceTest extends AppTestCase {

	/**
	 * Read at construction, so app must already be set when the test instance is built.
	 */
	private final NotificationManager notifications = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void registerDevice() throws Exception {
		DataTestSupport.register(app);
		// Clears the day of the last daily notification, which the first test later expects to be
		// set to today.
		ProfileStore.getInstance(app).setDailyNotificationLast(null).commitChanges();
	}

	@Test
	public void dailyAlarmSyncsYesterdayThenNotifiesItsWalking() throws Exception {
		LocalDate yesterday = LocalDate.now().minusDays(1);
		long noon = yesterday.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		// 6543 steps over 1,200,000 ms, which is twenty minutes, from noon yesterday.
		DataTestSupport.uploadSteps(app, noon, noon + 1200000, 6543);
		CollectorScheduler.create(app).scheduleDailyNotification();

		// the alarm goes off: yesterday's summary sync, with the notification as its callback
		fire(CollectorScheduler.create(app));
		Intent sync = DataTestSupport.waitForStarted(app, SummarySyncService.class, 1).get(0);
		SummarySyncService syncing = Robolectric.buildService(SummarySyncService.class, sync).create().startCommand(0, 1).get();
		// when done, the sync sends its callback (the daily notification) and updates the records
		Intent notify = null;
		// Two starts of the notification service are awaited; the loop keeps the one with the
		// daily-notify action, the last one if several match.
		for (Intent started : DataTestSupport.waitForStarted(app, ActivityNotificationService.class, 2)) {
			notify = ActivityNotificationService.notifyDailyAction.equals(started.getAction()) ? started : notify;
		}
		assertNotNull(notify);
		ActivityNotificationService notifying = Robolectric.buildService(ActivityNotificationService.class, notify)
				.create().startCommand(0, 1).get();

		// Both services must have stopped themselves before the notification is read.
		waitFor("both services done", () -> shadowOf(syncing).isStoppedBySelf() && shadowOf(notifying).isStoppedBySelf());
		waitFor("the daily notification", () -> shadowOf(notifications).getNotification(1) != null);
		Notification daily = shadowOf(notifications).getNotification(1);
		String text = shadowOf(daily).getContentText().toString();
		// The count is accepted with or without a grouping separator, since number formatting
		// depends on the locale.
		assertTrue(text, text.contains("6,543") || text.contains("6543"));
		Intent open = shadowOf(daily.contentIntent).getSavedIntent();
		// Tapping the notification opens yesterday's summary URI.
		assertEquals(DailySummaryTable.buildUri(yesterday.format(DateTimeFormatter.BASIC_ISO_DATE)), open.getData());
		assertEquals(day(LocalDate.now()), ProfileStore.getInstance(app).getDailyNotificationLast());
	}

	@Test
	public void newRecordOfYesterdayIsStoredAndNotified() throws Exception {
		LocalDate start = LocalDate.now().minusDays(5);
		ProfileStore.getInstance(app).storeProfile(new JSONObject().put("firstDate", day(start))).commitChanges();
		// Writes one summary per day from the profile's first date through today, six in all.
		// Yesterday has 9000 steps and every other day 1000, so yesterday sets the walking record.
		for (LocalDate date = start; !date.isAfter(LocalDate.now()); date = date.plusDays(1)) {
			insertSummary(date, date.equals(LocalDate.now().minusDays(1)) ? 9000 : 1000);
		}

		Intent update = Intents.activityNotificationIntent(app, DailySummaryTable.yesterdayUri(), true);
		Robolectric.buildService(ActivityNotificationService.class, update).create().startCommand(0, 1);

		waitFor("the stored records", () -> ReportTable.readReportData(app.getContentResolver(), "records") != null);
		RecordsModel records = RecordsModel.load(app.getContentResolver());
		assertTrue(records.hasRecords());
		// The test expects the record notification id to be the absolute hash of the walking
		// activity code plus 100.
		int id = Math.abs("wlk".hashCode()) + 100;
		waitFor("the record notification", () -> shadowOf(notifications).getNotification(id) != null);
		String text = shadowOf(shadowOf(notifications).getNotification(id)).getContentText().toString();
		assertTrue(text, text.contains("9,000") || text.contains("9000"));
	}

	@Test
	public void recordsWaitForTheWholeHistory() throws Exception {
		LocalDate start = LocalDate.now().minusDays(5);
		ProfileStore.getInstance(app).storeProfile(new JSONObject().put("firstDate", day(start))).commitChanges();
		// Only yesterday is stored while the profile starts five days earlier, so the history is
		// incomplete.
		insertSummary(LocalDate.now().minusDays(1), 9000);

		Intent update = Intents.activityNotificationIntent(app, DailySummaryTable.yesterdayUri(), true);
		Robolectric.buildService(ActivityNotificationService.class, update).create().startCommand(0, 1);
		// Nothing can be awaited here. The main looper is idled ten times with 20 ms pauses, about
		// 200 ms in all, giving the service time to act before checking that it did not.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNull(ReportTable.readReportData(app.getContentResolver(), "records"));
		// No notification of any kind was posted.
		assertEquals(0, shadowOf(notifications).size());
	}

	private void fire(CollectorScheduler scheduler) throws Exception {
		AlarmManager alarms = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			// Alarms without a PendingIntent are skipped.
			Intent target = alarm.operation != null ? shadowOf(alarm.operation).getSavedIntent() : null;
			if (target != null && SummarySyncService.class.getName().equals(target.getComponent().getClassName())) {
				// The daily alarm must repeat once a day.
				assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
				alarm.operation.send();
				return;
			}
		}
		// Reached only when no alarm targets the summary sync service.
		throw new AssertionError("no daily notification alarm");
	}

	private void insertSummary(LocalDate date, int steps) throws Exception {
		// Distance and duration scale with steps: 9000 steps give 6300 and 4500.
		JSONObject walking = new JSONObject().put("activity", "wlk").put("steps", steps).put("distance", steps * 0.7)
				.put("duration", steps * 0.5);
		ContentValues values = new ContentValues();
		values.put("sdate", day(date));
		// The row's data is a JSON day with one walking activity, keyed by the date in basic ISO
		// form.
		values.put("data", new JSONObject().put("date", day(date)).put("activities", new org.json.JSONArray().put(walking)).toString());
		app.getContentResolver().insert(DailySummaryTable.contentUri, values);
	}

	private static String day(LocalDate date) {
		return date.format(DateTimeFormatter.BASIC_ISO_DATE);
	}
}
