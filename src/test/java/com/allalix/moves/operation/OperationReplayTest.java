/*
 * Queues correction and place operations in the operations table and replays them:
 * BaseOperation.execute starts NetworkOperationsService, which the test builds from that intent
 * and starts. Results come back through a ResultReceiver as codes; in these tests 1 follows
 * success, 2 a refused operation that is then deleted, and 3 an unreachable server, where the row
 * stays pending. Requests are read from the BackendServer log, but only those recorded after
 * replay began, and follow-up effects such as a dirty summary flag or a SummarySyncService start
 * are checked afterwards.
 */
package com.allalix.moves.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.provider.DailySummaryTable;
import com.allalix.moves.provider.OperationTable;
import com.allalix.moves.provider.SegmentTable;
import com.allalix.moves.service.DataTestSupport;
import com.allalix.moves.service.NetworkOperationsService;
import com.allalix.moves.service.SummarySyncService;
import com.allalix.moves.ui.model.LocationModel;
import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.util.BaseOperation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import backend.BackendServer;

/** Corrections and place changes queued as operations and replayed by NetworkOperationsService. */
public class OperationReplayTest extends AppTestCase {

	private final List<Integer> codes = new ArrayList<Integer>();
	private final List<Bundle> results = new ArrayList<Bundle>();
	private int requestsBefore;
	/**
	 * With a null Handler, onReceiveResult runs on whichever thread sends the result, so codes and
	 * results can be appended from the service's thread.
	 */
	private final ResultReceiver receiver = new ResultReceiver(null) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			codes.add(resultCode);
			results.add(resultData);
		}
	};

	@Before
	public void registerDevice() throws Exception {
		// The device is registered with the backend before each test so the replayed requests are
		// accepted.
		DataTestSupport.register(app);
	}

	@Test
	public void correctionIsSentAndItsDayMarkedDirty() throws Exception {
		Uri summary = DailySummaryTable.buildUri("20240302");
		// A placeholder summary row for the corrected day lets the test read its dirty flag
		// afterwards.
		DailySummaryTable.insertPlaceholder(app.getContentResolver(), "20240302", 1);
		queue(new ActivityCorrectionOperationBuilder().withStartTime(new Date(1709370000000L))
				.withOldActivity("wlk").withNewActivity("cyc").withSeconds(600).withSummaryUri(summary).build().toValues());

		replay();

		assertEquals(String.valueOf(results), List.of(1), codes);
		// The correction goes out as a POST carrying the new activity.
		assertTrue(sent("POST /api/v1/activities/corrections").contains("\"newActivity\":\"cyc\""));
		waitFor("the done row deleted", () -> pending() == 0);
		try (Cursor c = app.getContentResolver().query(summary, new String[] { "dirty" }, null, null, null)) {
			c.moveToFirst();
			// After replay the corrected day's summary has dirty set to 1.
			assertEquals(1, c.getInt(0));
		}
	}

	@Test
	public void placeCreateReturnsTheServerIdAndSyncsTheDay() throws Exception {
		PlaceModel place = new PlaceModel("user", "Office", new LocationModel(60.17, 24.94));
		Uri summary = SegmentTable.summaryUriOf(SegmentTable.buildUri("20240303"));
		queue(new PlaceOperationBuilder().withSegment(new Date(1709450000000L), new Date(1709453600000L))
				.withPlace(place).withOldPlace(new PlaceModel("unknown", null, new LocationModel(60.17, 24.94)))
				.withSummaryUri(summary).update().create().build().toValues());

		replay();

		assertEquals(String.valueOf(results), List.of(1), codes);
		// The trailing space keeps the match to the places path itself and not a longer path under
		// it.
		assertTrue(sent("POST /api/v1/places ").contains("\"name\":\"Office\""));
		// The result bundle carries the id the server gave the new place.
		assertTrue(BaseOperation.fromBundle(results.get(0)).getLong("id") > 0);
		waitFor("the done row deleted", () -> pending() == 0);
		Intent sync = shadowOf(app).getNextStartedService();
		// The place change starts SummarySyncService for the segment day's summary Uri.
		assertEquals(SummarySyncService.class.getName(), sync.getComponent().getClassName());
		assertEquals(summary, sync.getData());
	}

	@Test
	public void refusedOperationIsDroppedAndUnreachableServerKeepsIt() throws Exception {
		// an update of a place the server does not know: refused
		PlaceModel unknown = new PlaceModel(987654, "user", "Nowhere");
		// Place id 987654 is one the backend does not know, so the update is refused with code 2
		// and the row is deleted.
		queue(new PlaceOperationBuilder().withPlace(unknown).withOldPlace(unknown).update().build().toValues());
		replay();
		assertEquals(List.of(2), codes);
		waitFor("the done row deleted", () -> pending() == 0);

		codes.clear();
		// Port 1 on localhost cannot be reached; resetting ApiClientProvider makes the next client
		// use this server.
		ProfileStore.getInstance(app).setServer("http://localhost:1");
		ApiClientProvider.reset();
		queue(new ActivityCorrectionOperationBuilder().withStartTime(new Date()).withNewActivity("run")
				.withSummaryUri(DailySummaryTable.buildUri("20240304")).build().toValues());
		replay();
		assertEquals(List.of(3), codes);
		// On code 3 the correction stays in the table, still pending.
		assertEquals(1, pending());
	}

	private void queue(ContentValues values) {
		app.getContentResolver().insert(OperationTable.contentUri, values);
	}

	/** What the map's query handler does after an insert: start the service, which replays the queue. */
	private void replay() throws Exception {
		BaseOperation.execute(app, receiver);
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		// The code count and the request log size are saved first, so the wait and sent() only see
		// what this replay adds.
		int before = codes.size();
		requestsBefore = backend.getRequests().size();
		Robolectric.buildService(NetworkOperationsService.class, started).create().startCommand(0, 1);
		waitFor("operation results", () -> codes.size() > before);
	}

	private int pending() {
		return NetworkOperationsService.countPendingOperations(app);
	}

	/** The request of this method and path sent during the last replay. */
	private String sent(String methodAndPath) {
		List<BackendServer.Request> requests = backend.getRequests();
		// Only requests recorded since this replay started are searched; the first whose text
		// starts with the method and path is returned.
		for (BackendServer.Request request : requests.subList(requestsBefore, requests.size())) {
			if (request.toString().startsWith(methodAndPath)) {
				return request.toString();
			}
		}
		throw new AssertionError("not sent: " + methodAndPath);
	}
}
