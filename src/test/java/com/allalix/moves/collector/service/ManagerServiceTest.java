/*
 * Drives ManagerService's location state machine under Robolectric and reads the result back from
 * CollectorPreferences. Each test writes a saved state id, builds a service, and hands it an
 * intent on a worker thread through runInBackground while the main looper is idled. Platform
 * effects such as location fixes, alarms and activity-recognition callbacks come back as
 * started-service intents, which are fed to a newly built ManagerService or CollectorService, so
 * each hop from platform to collection is exercised. setUp must run first: it opens a fresh
 * collection, grants fine location, clears the saved marks and drains started services left over
 * from earlier work.
 */
package com.allalix.moves.collector.service;

import static com.allalix.moves.collector.service.CollectorTestSupport.freshCollection;
import static com.allalix.moves.collector.service.CollectorTestSupport.rowCount;
import static com.allalix.moves.collector.service.CollectorTestSupport.rows;
import static com.allalix.moves.collector.service.CollectorTestSupport.runInBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.MovesIntents;
import com.allalix.moves.MovesMotionSampleJobService;
import com.allalix.moves.collector.AccuracyLevel;
import com.allalix.moves.collector.CollectionManager;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/** The location state machine and the recording of location fixes into the collection. */
public class ManagerServiceTest extends AppTestCase {

	private CollectionManager manager;
	/**
	 * The preferences the machine saves to; tests read its current state id under the key
	 * "_ssm_current_state_id" and set movement and accuracy marks on it.
	 */
	private CollectorPreferences state;
	private LocationManager locations;

	@Before
	public void setUp() {
		manager = freshCollection(app);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		state = CollectorPreferences.getInstance(app);
		// The state, the movement mark and the accurate-fix mark are cleared so that a timeout in
		// one test does not see marks set by an earlier one.
		state.clearCurrentState();
		state.clearRecentMovement();
		state.clearLastAccurateLocation();
		// the preferences outlive the test's platform (and its job scheduler)
		state.setScheduledSamplingInterval(null);
		locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The empty loop drains the started-service queue, so nextStarted only finds intents
		// produced by this test.
		while (shadowOf(app).getNextStartedService() != null) {
		}
	}

	/** A ManagerService as the platform creates it, its machine resumed in the given state (null: none). */
	private ManagerService managerIn(String stateName) {
		if (stateName != null) {
			// The state id is written with commit, which is synchronous, before the service is
			// built, so the value is already stored when create() runs.
			state.getPrefs().edit().putString("_ssm_current_state_id", stateName).commit();
		}
		// Only create() is run; intents are handed in later through handleIntent rather than
		// through onStartCommand.
		return Robolectric.buildService(ManagerService.class).create().get();
	}

	/** The intent as the worker thread gets it, while the main looper runs the machine. */
	private void deliver(final ManagerService service, final Intent intent) throws Exception {
		// handleIntent runs on another thread, as a service worker would, while runInBackground
		// keeps idling the main looper for any work the machine posts there.
		runInBackground(() -> service.handleIntent(intent));
	}

	private Intent action(String action) {
		// An explicit intent to ManagerService with no data Uri, carrying only the action.
		return new Intent(action, null, app, ManagerService.class);
	}

	private String savedState() {
		// Null means no state is saved; stopEndsLocationUpdates relies on this after a stop.
		return state.getPrefs().getString("_ssm_current_state_id", null);
	}

	private Location fix(double lat, float accuracy) {
		// Longitude is fixed and latitude varies between calls, so a test can find its own fix in
		// the LOC rows by text, for example "60.17".
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(24.94);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** The next started service intent with this action, or null. */
	private Intent nextStarted(String action) {
		Intent intent;
		// Each call consumes the intents it skips, so a non-matching intent looked past here
		// cannot be found by a later call.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void startTracksLocationsAndTimesOutToLowAccuracy() throws Exception {
		String cid = manager.getCurrentCollection().cid;
		ManagerService service = managerIn(null);
		deliver(service, action(ManagerService.stateStart));

		assertEquals("highAccuracy", savedState());
		assertEquals(AccuracyLevel.HIGH_ACCURACY, state.getMode());
		JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// Starting the machine also leaves job id 1 pending for the motion sample job service.
		assertEquals(MovesMotionSampleJobService.class.getName(),
				jobs.getPendingJob(1).getService().getClassName());

		// a fix from the platform reaches CollectorService and goes into the collection
		shadowOf(locations).simulateLocation(fix(60.17, 8f));
		// The simulated fix surfaces as a started-service intent for CollectorService with the
		// location-changed action.
		Intent located = nextStarted(CollectorService.locationChangedAction);
		assertNotNull(located);
		final CollectorService collector = Robolectric.buildService(CollectorService.class).create().get();
		runInBackground(() -> collector.handleIntent(located));
		// The collection is recycled and flushed so the fix's row is in the data table when rows()
		// queries it.
		manager.recycle(0);
		manager.flush();
		assertTrue(rows(app, cid, "LOC"), rows(app, cid, "LOC").contains("60.17"));

		// the state timeout alarm reaches the machine, which falls back to low accuracy
		PendingIntent timeout = null;
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// If several timeout alarms are scheduled, the loop keeps the last one that matches.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if (ManagerService.stateTimeout.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				timeout = alarm.operation;
			}
		}
		assertNotNull(timeout);
		timeout.send();
		// Sending the PendingIntent starts a service; idling the looper lets that start be
		// recorded before nextStarted looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		Intent timedOut = nextStarted(ManagerService.stateTimeout);
		assertNotNull(timedOut);
		deliver(managerIn(null), timedOut);

		assertEquals("lowAccuracy", savedState());
		assertEquals(AccuracyLevel.LOW_ACCURACY, state.getMode());
	}

	@Test
	public void lowAccuracyTimeoutWithoutMovementGoesStationary() throws Exception {
		String cid = manager.getCurrentCollection().cid;
		// Clearing the callback first means a non-null value later proves that entering the
		// stationary state requested activity-recognition updates.
		ActivityRecognition.ActivityRecognitionApi.callbackIntent = null;
		deliver(managerIn("lowAccuracy"), action(ManagerService.stateTimeout));

		assertEquals("stationary", savedState());
		assertEquals(AccuracyLevel.STATIONARY, state.getMode());

		// the host sends a still result to the recognition updates the state asked for
		ActivityRecognition.ActivityRecognitionApi.callbackIntent.send(app, 0, new Intent().putExtra(
				ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, new ActivityRecognitionResult(Collections.singletonList(
						new DetectedActivity(DetectedActivity.STILL, 95)), System.currentTimeMillis(), 0)));
		// A STILL result with confidence 95 leaves the machine in stationary.
		deliver(managerIn(null), nextStarted(ManagerService.activityRecognizedAction));
		assertEquals("stationary", savedState());

		// forwarded to CollectorService, it puts a still placeholder into the motion track
		Intent forwarded = nextStarted(CollectorService.activityRecognizedAction);
		CollectorService collector = Robolectric.buildService(CollectorService.class).create().get();
		runInBackground(() -> collector.handleIntent(forwarded));
		manager.recycle(0);
		manager.flush();
		// The forwarded still result yields exactly one MOV row in the collection.
		assertEquals(1, rowCount(app, cid, "MOV"));
	}

	@Test
	public void lowAccuracyTimeoutWhileMovingWithoutAccurateFixGoesHighAccuracy() throws Exception {
		// Movement is marked but no accurate fix is, so the low-accuracy timeout goes up to high
		// accuracy.
		state.markRecentMovement();

		deliver(managerIn("lowAccuracy"), action(ManagerService.stateTimeout));

		assertEquals("highAccuracy", savedState());
	}

	@Test
	public void lowAccuracyTimeoutWhileMovingWithAccurateFixStays() throws Exception {
		state.markRecentMovement();
		state.markAccurateLocation();
		// The main looper clock is moved on one second after both marks are set and before the
		// timeout is delivered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		deliver(managerIn("lowAccuracy"), action(ManagerService.stateTimeout));

		assertEquals("lowAccuracy", savedState());
	}

	@Test
	public void movementWhileStationaryGoesHighAccuracy() throws Exception {
		ManagerService service = managerIn("stationary");
		// A motion value of 0.0001 keeps the machine stationary, while 0.05 on the next intent
		// moves it to highAccuracy.
		deliver(service, new Intent(MovesIntents.buildMotionIntent(0.0001)).setClass(app, ManagerService.class));
		assertEquals("stationary", savedState());

		deliver(service, new Intent(MovesIntents.buildMotionIntent(0.05)).setClass(app, ManagerService.class));

		assertEquals("highAccuracy", savedState());
	}

	@Test
	public void stopEndsLocationUpdates() throws Exception {
		ManagerService service = managerIn(null);
		deliver(service, action(ManagerService.stateStart));

		// The stop is handled by a second service instance; afterwards no state is saved and a new
		// fix starts no location-changed intent.
		deliver(managerIn(null), action(ManagerService.stateStop));

		assertNull(savedState());
		shadowOf(locations).simulateLocation(fix(60.18, 8f));
		assertNull(nextStarted(CollectorService.locationChangedAction));
	}
}
