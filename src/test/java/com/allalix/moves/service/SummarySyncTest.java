/*
 * Uploads steps for a day, asks the scheduler to start a summary sync for it, then runs that start
 * through Robolectric. It polls the summary and segment rows until the expected columns appear.
 * Backend answers are steered with refuseNext, which fails the next request to a path with a given
 * status. Recorded requests are counted per day path to tell a retry from a single attempt. The
 * sync helper picks up the start the scheduler queued, so each startSummarySync is followed by one
 * sync call.
 */
package com.allalix.moves.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.CollectorScheduler;
import com.allalix.moves.provider.DailySummaryTable;
import com.allalix.moves.provider.SegmentTable;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import backend.BackendServer;

/** One day's summary and segments synced from the backend, and the status codes it rests on. */
public class SummarySyncTest extends AppTestCase {

	@Before
	public void registerDevice() throws Exception {
		DataTestSupport.register(app);
	}

	@Test
	public void syncStoresTheDaysSummaryAndSegmentsThenUpdatesRecords() throws Exception {
		// 4321 steps over ten minutes from noon; the count is later looked for in the stored
		// summary.
		Uri day = uploadedDay(LocalDate.of(2019, 6, 10), 4321);

		CollectorScheduler.startSummarySync(app, day);
		ServiceController<SummarySyncService> service = sync();

		// Status 200 in last_sync_status marks the sync as finished.
		waitFor("the summary row", () -> "200".equals(column(day, "last_sync_status")));
		assertTrue(column(day, "data"), column(day, "data").contains("4321"));
		assertNotNull(column(day, "etag"));
		assertNotNull(column(SegmentTable.buildUri("20190610"), "data"));
		// After storing the day, the service starts a records update for the same URI.
		Intent records = DataTestSupport.waitForStarted(app, ActivityNotificationService.class, 1).get(0);
		assertEquals(ActivityNotificationService.updateRecordsAction, records.getAction());
		assertEquals(day, records.getData());
		// done: the service stops itself, and its handler thread ends with it
		waitFor("the service stopped", () -> shadowOf(service.get()).isStoppedBySelf());
		// The thread is taken before destroy, since the handler's looper thread should end when
		// the service is destroyed; join waits at most five seconds.
		Thread worker = service.get().handler.getLooper().getThread();
		service.destroy();
		worker.join(5000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void unchangedDayAnswers304AndDayWithoutDataGetsAPlaceholderOn403() throws Exception {
		Uri day = uploadedDay(LocalDate.of(2019, 6, 11), 100);
		CollectorScheduler.startSummarySync(app, day);
		sync();
		waitFor("first sync", () -> column(day, "etag") != null);
		String etag = column(day, "etag");
		// Kept to show later that the second sync did not rewrite the segments.
		String segmentsSynced = column(SegmentTable.buildUri("20190611"), "last_sync_success");
		assertTrue(column(SegmentTable.buildUri("20190611"), "data").contains("\"place\""));

		// the same day again: the stored etag gets a 304, nothing is rewritten
		CollectorScheduler.startSummarySync(app, day);
		sync();
		// The sync is done once the backend has seen a second request for the day and the row's
		// sync_status is cleared.
		waitFor("the second sync", () -> summaryRequests("20190611") == 2
				&& column(day, "sync_status") == null);
		assertEquals("200", column(day, "last_sync_status"));
		// Etag and segment sync time are unchanged, so the 304 answer left the stored day as it
		// was.
		assertEquals(etag, column(day, "etag"));
		assertEquals(segmentsSynced, column(SegmentTable.buildUri("20190611"), "last_sync_success"));

		// A day with no upload: its sync stores a fixed placeholder with no activities and zero
		// steps, and writes no segments.
		Uri empty = DailySummaryTable.buildUri("20190201");
		CollectorScheduler.startSummarySync(app, empty);
		sync();
		waitFor("the placeholder", () -> column(empty, "data") != null);
		assertEquals("{\"activities\":[], \"steps\":0}", column(empty, "data"));
		assertNull(column(SegmentTable.buildUri("20190201"), "data"));
	}

	@Test
	public void serverErrorIsRetriedAndClientErrorRecordedAsFailure() throws Exception {
		Uri day = uploadedDay(LocalDate.of(2019, 6, 12), 200);
		// Only the first request fails, with 503; the service retries after its backoff and the
		// second request succeeds.
		backend.refuseNext("GET", "/api/v1/user/summary/daily/20190612", 503, "{}");
		CollectorScheduler.startSummarySync(app, day);
		sync();
		// the retry after the backoff delay gets the day
		waitFor("the retried sync", () -> column(day, "etag") != null);
		// Exactly two requests: the refused one and the retry.
		assertEquals(2, summaryRequests("20190612"));

		// An existing row, so the failed status has a row to be written to.
		DailySummaryTable.insertPlaceholder(app.getContentResolver(), "20190613", 1);
		Uri refused = DailySummaryTable.buildUri("20190613");
		// A 404 is a client error: its status is recorded and no retry follows, leaving a single
		// request.
		backend.refuseNext("GET", "/api/v1/user/summary/daily/20190613", 404, "{\"error\":\"not_found\"}");
		CollectorScheduler.startSummarySync(app, refused);
		sync();
		waitFor("the failure status", () -> "404".equals(column(refused, "last_sync_status")));
		assertEquals(1, summaryRequests("20190613"));
	}

	/** Uploads steps at noon of the day and returns the day's summary URI. */
	private Uri uploadedDay(LocalDate date, int steps) throws Exception {
		long noon = date.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		DataTestSupport.uploadSteps(app, noon, noon + 600000, steps);
		return DailySummaryTable.buildUri(date.format(DateTimeFormatter.BASIC_ISO_DATE));
	}

	/** Runs the SummarySyncService start the app asked for; waitFor lets its backoff clock run. */
	private ServiceController<SummarySyncService> sync() throws Exception {
		// Takes the first SummarySyncService start queued since the last drain and runs it with
		// start id 1.
		Intent intent = DataTestSupport.waitForStarted(app, SummarySyncService.class, 1).get(0);
		return Robolectric.buildService(SummarySyncService.class, intent).create().startCommand(0, 1);
	}

	private int summaryRequests(String date) {
		int count = 0;
		for (BackendServer.Request request : backend.getRequests()) {
			// Counts by path only, so requests of any method to the day path are included.
			count += request.path.equals("/api/v1/user/summary/daily/" + date) ? 1 : 0;
		}
		return count;
	}

	private String column(Uri uri, String name) {
		try (Cursor cursor = app.getContentResolver().query(uri, new String[] { name }, null, null, null)) {
			// Null when the URI has no row yet, which lets the polls above wait for rows that do
			// not exist at first.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}
}
