/*
 * Runs StepTrackerService from start to stop against a shadow step-detector sensor. Seven sensor
 * events are sent to the StepDetector instance; the test then checks the local step broadcasts,
 * the cached step total in CollectorPreferences and the STP row of the collection closed by a
 * recycle. waitFor polls for effects that the service commands produce off the test's direct call
 * path, such as the motion-on event, the recycle and the closing after the idle timeout.
 */
package com.allalix.moves.collector.steps;

import static com.allalix.moves.collector.service.CollectorTestSupport.freshCollection;
import static com.allalix.moves.collector.service.CollectorTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.MovesIntents;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.collector.service.CollectorPreferences;
import com.allalix.moves.collector.service.CollectorService;
import com.allalix.moves.detector.StepDetector;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Foreground step tracking, its local step broadcast and the step rows of the collection. */
public class StepTrackerServiceTest extends AppTestCase {

	@Test
	public void trackedStepsAreBroadcastAndStored() throws Exception {
		final CollectionManager manager = freshCollection(app);
		final String cid = manager.getCurrentCollection().cid;
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// A step-detector sensor is added to the shadow SensorManager so that getDefaultSensor
		// below has one to return.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR));
		final List<Intent> stepIntents = Collections.synchronizedList(new ArrayList<Intent>());
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				stepIntents.add(intent);
			}
		}, new IntentFilter(MovesIntents.ACTION_STEP_RECOGNIZED));
		// Cached steps may already be non-zero from earlier work, so only the increase of 7 is
		// checked.
		int cachedBefore = CollectorPreferences.getInstance(app).getCachedSteps();

		ServiceController<StepTrackerService> tracker = Robolectric.buildService(StepTrackerService.class,
				new Intent(StepTrackerService.START_ACTION, null, app, StepTrackerService.class));
		tracker.create().startCommand(0, 1);
		// The service is taken as started once the collection holds an EVT row containing "on".
		waitFor("motion on", () -> rows(app, cid, "EVT").contains("\"on\""));

		// seven steps from the detector sensor: the sixth one makes the run count as walking
		StepDetector detector = StepDetector.getInstance(app);
		for (int i = 0; i < 7; i++) {
			detector.onSensorChanged(SensorEventBuilder.newBuilder()
					.setSensor(sensors.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR))
					.setValues(new float[] { 1f }).build());
		}
		shadowOf(Looper.getMainLooper()).idle();
		// One broadcast per step; the sixth carries 6 filtered steps, because the run of six is
		// counted at once.
		assertEquals(7, stepIntents.size());
		assertEquals(6, stepIntents.get(5).getIntExtra(MovesIntents.EXTRA_FILTERED_STEPS, 0));
		// All seven raw steps are added to the cached total.
		assertEquals(cachedBefore + 7, CollectorPreferences.getInstance(app).getCachedSteps());

		// the steps taken so far go into the collection a recycle closes
		Robolectric.buildService(CollectorService.class, new Intent(CollectorService.recycleCollectionAction, null,
				app, CollectorService.class)).create().startCommand(0, 1);
		// A new current collection id shows the recycle has closed the one holding the steps.
		waitFor("collection recycled", () -> !cid.equals(manager.getCurrentCollection().cid));
		String steps = rows(app, cid, "STP");
		assertTrue(steps, steps.contains(detector.getType()));
		// Both raw and filtered counts are 7: the six counted when the run was reached plus the
		// seventh.
		assertTrue(steps, steps.contains("\"n\":7,\"filtered_n\":7"));

		// the screen goes away: after the idle timeout the segment is saved and the collection closed
		final String next = manager.getCurrentCollection().cid;
		tracker.withIntent(new Intent(StepTrackerService.STOP_ACTION, null, app, StepTrackerService.class))
				.startCommand(0, 2);
		// After the stop command the looper clock moves 80 seconds, past the idle timeout, and the
		// test waits for yet another collection change.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(80));
		waitFor("collection closed", () -> manager.getCurrentCollection() != null
				&& !next.equals(manager.getCurrentCollection().cid));
	}
}
