/*
 * Checks that CollectorScheduler switches tracking on and off as a whole (alarms, pending jobs,
 * the boot and time-zone receivers, the idle-mode receiver and the collector services) and that a
 * boot broadcast turns it back on. Each test starts from a collection opened fresh in setUp. Every
 * scheduler call is followed by idling the main looper, so the work it posts has run before the
 * asserts read Robolectric's recorded alarms, started services and component states.
 */
package com.allalix.moves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;

import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.collector.service.CollectorService;
import com.allalix.moves.collector.service.CollectorTestSupport;
import com.allalix.moves.collector.service.ManagerService;
import com.allalix.moves.collector.service.SimpleStepCounterService;
import com.allalix.moves.collector.service.SyncService;
import com.allalix.moves.collector.steps.StepTrackerService;
import com.allalix.moves.receivers.BootReceiver;
import com.allalix.moves.receivers.TimeZoneChangedReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** Starting and stopping tracking, and boot restarting it. */
public class CollectorSchedulerTest extends AppTestCase {

	private CollectionManager manager;

	/**
	 * Opens a new current collection for each test, so the stop test can check that it gets
	 * closed.
	 */
	@Before
	public void setUp() {
		manager = CollectorTestSupport.freshCollection(app);
	}

	/**
	 * stopCollector turns the tracking setting off (asserted in the stop test), so it is turned
	 * back on and committed after each test.
	 */
	@After
	public void tearDown() {
		ProfileStore.getInstance(app).setTrackingEnabled(true).commitChanges();
	}

	/**
	 * Describes each scheduled alarm by the component class and action of the intent inside its
	 * PendingIntent; an alarm whose intent has no action shows the word null after the class name.
	 */
	private List<String> alarmTargets() {
		List<String> targets = new ArrayList<String>();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			targets.add(intent.getComponent().getClassName() + " " + intent.getAction());
		}
		return targets;
	}

	/**
	 * Drains Robolectric's queue of started services, so a second call lists only the services
	 * started after the first call.
	 */
	private List<String> startedServices() {
		List<String> started = new ArrayList<String>();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			started.add(intent.getComponent().getShortClassName() + " " + intent.getAction());
		}
		return started;
	}

	private int enabledState(Class<?> receiver) {
		return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, receiver));
	}

	@Test
	public void startAndStopTracking() {
		String before = manager.getCurrentCollection().cid;
		CollectorScheduler scheduler = CollectorScheduler.create(app);

		scheduler.startCollector(true);
		shadowOf(Looper.getMainLooper()).idle();

		String alarms = alarmTargets().toString();
		assertTrue(alarms, alarms.contains(CollectorService.AlarmReceiver.class.getName() + " " + CollectorService.recycleCollectionAction));
		assertTrue(alarms, alarms.contains(SyncService.class.getName()));
		// Exactly four alarms are expected after a start; the two checked by name above are among
		// them.
		assertEquals(4, alarmTargets().size());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(BootReceiver.class));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(TimeZoneChangedReceiver.class));
		String started = startedServices().toString();
		assertTrue(started, started.contains(".collector.service.CollectorService " + CollectorService.eventAction));
		assertTrue(started, started.contains(".collector.service.ManagerService " + ManagerService.stateStart));
		assertTrue(started, started.contains(".collector.service.SimpleStepCounterService"));
		assertTrue(started, started.contains(".collector.steps.StepTrackerService " + StepTrackerService.START_ACTION));
		// The idle-mode receiver must be registered while tracking runs, and the stop below must
		// unregister it again.
		Intent idleModeChange = new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
		assertFalse(shadowOf(app).getReceiversForIntent(idleModeChange).isEmpty());

		scheduler.stopCollector(true, "test");
		shadowOf(Looper.getMainLooper()).idle();

		// A stop cancels every alarm and every pending job, and it disables both receivers, so a
		// later boot or time-zone change no longer reaches them.
		assertEquals(new ArrayList<String>(), alarmTargets());
		assertTrue(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().isEmpty());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState(BootReceiver.class));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState(TimeZoneChangedReceiver.class));
		assertFalse(ProfileStore.getInstance(app).isTrackingEnabled());
		assertTrue(shadowOf(app).getReceiversForIntent(idleModeChange).isEmpty());
		started = startedServices().toString();
		assertTrue(started, started.contains(".collector.service.ManagerService " + ManagerService.stateStop));
		assertTrue(started, started.contains(".collector.steps.StepTrackerService " + StepTrackerService.STOP_ACTION));
		// Besides the stop intents, at least one service must have been stopped outright.
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertTrue(stopped != null);
		// the collection open before the stop is closed and no new one is opened
		assertEquals(null, manager.getCurrentCollection());
	}

	@Test
	public void bootRestartsTracking() {
		// Idling the looper delivers the boot broadcast and runs the work it posts.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		String started = startedServices().toString();
		assertTrue(started, started.contains(".collector.service.ManagerService " + ManagerService.stateStart));
		// After a boot only a lower bound of three alarms is checked, not the exact four of a
		// direct start.
		assertTrue(alarmTargets().toString(), alarmTargets().size() >= 3);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(BootReceiver.class));
	}
}
