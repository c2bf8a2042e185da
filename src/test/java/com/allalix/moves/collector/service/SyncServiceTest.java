/*
 * Checks SyncService's upload of closed collections against the BackendServer's recorded requests.
 * Each test builds one closed collection holding a single step record, runs onHandleIntent on a
 * worker thread through runInBackground, then reads the collection's state row, the pending count
 * and the last upload-end local broadcast. Responses queued with refuseNext select the case:
 * success and a 400 both delete the collection, a 503 keeps it for the next sync, and a 401 with
 * status "old" clears the account email while keeping the collection.
 */
package com.allalix.moves.collector.service;

import static com.allalix.moves.collector.service.CollectorTestSupport.collectionState;
import static com.allalix.moves.collector.service.CollectorTestSupport.freshCollection;
import static com.allalix.moves.collector.service.CollectorTestSupport.runInBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.provider.MovesContract.StepData;
import com.allalix.moves.util.Intents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import backend.BackendServer;

/** Closed collections go to the backend as SyncService's multipart upload, with its error rules. */
public class SyncServiceTest extends AppTestCase {

	/**
	 * The upload path; uploadsOf counts only requests to it.
	 */
	private static final String UPLOAD = "/api/v1/data/samples";

	private CollectionManager manager;
	/**
	 * Each upload-end broadcast caught by the receiver registered in setUp; tests read the last
	 * entry.
	 */
	private final List<Intent> uploadEnds = Collections.synchronizedList(new ArrayList<Intent>());

	@Before
	public void setUp() {
		manager = freshCollection(app);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				uploadEnds.add(intent);
			}
		}, Intents.collectionFilter(SyncService.uploadEndAction));
	}

	/** Steps in the open collection, then the collection closed by a recycle; returns its id. */
	private String closedCollectionWithSteps(int steps) {
		String cid = manager.getCurrentCollection().cid;
		long now = System.currentTimeMillis();
		ArrayList<StepData> data = new ArrayList<StepData>();
		// One step record spanning from 20 to 10 seconds before now, with both of its counts set
		// to the given number.
		data.add(new StepData("accelerometer", now - 20000, now - 10000, steps, steps));
		manager.addStepData(data);
		manager.recycle(0);
		manager.flush();
		// State 20 confirms the recycle closed the collection, so it is eligible for upload.
		assertEquals(20, collectionState(app, cid));
		return cid;
	}

	private void sync() throws Exception {
		final SyncService service = Robolectric.buildService(SyncService.class).create().get();
		// onHandleIntent is called directly on a worker thread, as the intent service's own thread
		// would call it.
		runInBackground(() -> service.onHandleIntent(new Intent(app, SyncService.class)));
	}

	private List<BackendServer.Request> uploadsOf(String cid) {
		List<BackendServer.Request> found = new ArrayList<BackendServer.Request>();
		for (BackendServer.Request request : backend.getRequests()) {
			// Matching on the collection id in the body ignores uploads of any other collection.
			if (request.path.equals(UPLOAD) && request.body.contains(cid)) {
				found.add(request);
			}
		}
		return found;
	}

	@Test
	public void uploadsClosedCollectionAndDeletesIt() throws Exception {
		String cid = closedCollectionWithSteps(37);
		sync();

		List<BackendServer.Request> uploads = uploadsOf(cid);
		assertEquals(1, uploads.size());
		// The step JSON sits inside the body with escaped quotes, so 37 steps appear as \"n\":37.
		assertTrue(uploads.get(0).body, uploads.get(0).body.contains("\\\"n\\\":37"));
		assertTrue(uploads.get(0).body.contains("coll-events-deflated.json"));
		// -1 means the collection row is gone after a successful upload.
		assertEquals(-1, collectionState(app, cid));
		assertEquals(0, SyncService.countPendingCollections(app));
		Intent end = uploadEnds.get(uploadEnds.size() - 1);
		assertTrue(end.getBooleanExtra(SyncService.extraResult, false));
		assertTrue(end.getBooleanExtra(SyncService.extraContainsData, false));
	}

	@Test
	public void serverErrorKeepsCollectionForRetry() throws Exception {
		String cid = closedCollectionWithSteps(5);
		// refuseNext fails only the next upload with 503; the second sync succeeds, which gives
		// two uploads and a deleted collection.
		backend.refuseNext("POST", UPLOAD, 503, "{\"error\":\"unavailable\"}");

		sync();

		assertEquals(20, collectionState(app, cid));
		assertEquals(1, SyncService.countPendingCollections(app));
		assertFalse(uploadEnds.get(uploadEnds.size() - 1).getBooleanExtra(SyncService.extraResult, true));

		sync();

		assertEquals(2, uploadsOf(cid).size());
		assertEquals(-1, collectionState(app, cid));
	}

	@Test
	public void refusedCollectionIsDeleted() throws Exception {
		String cid = closedCollectionWithSteps(6);
		// A 400 deletes the collection after a single upload, with no retry left pending.
		backend.refuseNext("POST", UPLOAD, 400, "{\"error\":\"invalid_request\"}");

		sync();

		assertEquals(1, uploadsOf(cid).size());
		assertEquals(-1, collectionState(app, cid));
	}

	@Test
	public void outdatedClientIsSignedOutAndKeepsCollections() throws Exception {
		String cid = closedCollectionWithSteps(7);
		ProfileStore.getInstance(app).setAccountEmail("old-client@example.com", true).commitChanges();
		// A 401 with status "old" signs the account out: the email is cleared, but the closed
		// collection stays at state 20.
		backend.refuseNext("POST", UPLOAD, 401, "{\"status\":\"old\"}");

		sync();

		assertEquals(1, uploadsOf(cid).size());
		assertEquals(20, collectionState(app, cid));
		assertNull(ProfileStore.getInstance(app).getAccountEmail());
	}
}
