/*
 * Drives CollectorService through its motion sample, step counter, recycle, diagnostic and
 * location intents, checking the rows each one writes into the open collection and the results it
 * passes on. A test takes the intent from Robolectric's started-service queue or builds it itself,
 * then handles it through CollectorTestSupport.runInBackground on a service instance. Sample tests
 * start a feeder thread that sends accelerometer events while the intent is handled, and join it
 * afterwards. Buffered rows reach the database only after a recycle or a service being destroyed,
 * followed by a flush, so each check of rows comes after those calls.
 */
package com.allalix.moves.collector.service;

import static com.allalix.moves.collector.service.CollectorTestSupport.collectionState;
import static com.allalix.moves.collector.service.CollectorTestSupport.freshCollection;
import static com.allalix.moves.collector.service.CollectorTestSupport.rowCount;
import static com.allalix.moves.collector.service.CollectorTestSupport.rows;
import static com.allalix.moves.collector.service.CollectorTestSupport.runInBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.CollectorScheduler;
import com.allalix.moves.MovesIntents;
import com.allalix.moves.MovesMotionSampleJobService;
import com.allalix.moves.alert.AlertManager;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.provider.MovesContract.Event;
import com.allalix.moves.util.Intents;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * The periodic motion sample, the hardware step counter readings taken with each sample, and
 * recycle and diagnostic events, as CollectorService runs them.
 */
public class CollectorServiceTest extends AppTestCase {

	private CollectionManager manager;
	private SensorManager sensors;

	@Before
	public void setUp() {
		manager = freshCollection(app);
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Empties the started-service queue so that nextStarted sees only the intents caused by
		// the test itself.
		while (shadowOf(app).getNextStartedService() != null) {
		}
	}

	/**
	 * Consumes intents for other services while searching and returns null once the queue is
	 * empty, so each call moves further along the queue.
	 */
	private Intent nextStarted(Class<?> service) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	private void handle(final Intent intent) throws Exception {
		handle(Robolectric.buildService(CollectorService.class).create().get(), intent);
	}

	/**
	 * The feeder threads send sensor events while this call is still handling the sample intent.
	 */
	private void handle(final CollectorService service, final Intent intent) throws Exception {
		runInBackground(() -> service.handleIntent(intent));
	}

	/**
	 * Once the service listens, the accelerometer feeds it 3.1 s of 20 Hz samples, shaking with the
	 * given amplitude (m/s²).
	 */
	private Thread feedAccelerometer(final CollectorService service, final float amplitude) {
		// Waits up to 5 s for the service to register; after a timeout the events are sent anyway
		// and reach no listener.
		Thread feeder = new Thread(() -> {
			long end = System.currentTimeMillis() + 5000;
			while (!shadowOf(sensors).hasListener(service) && System.currentTimeMillis() < end) {
				Thread.yield();
			}
			Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// Odd i puts 0 on x and even i puts the amplitude there, with gravity on z, so an
			// amplitude of 0 means a device at rest.
			for (int i = 1; i <= 62; i++) {
				shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
						.setSensor(accelerometer).setTimestamp(i * 50000000L)
						.setValues(new float[] { i % 2 == 0 ? amplitude : 0f, 0f, SensorManager.GRAVITY_EARTH })
						.build());
			}
		});
		feeder.start();
		return feeder;
	}

	@Test
	public void motionSampleFromJobIsWrittenAndReported() throws Exception {
		String cid = manager.getCurrentCollection().cid;
		// The job service hands the work on as a started CollectorService intent, which is taken
		// from the queue and handled here on a new service instance.
		Robolectric.buildService(MovesMotionSampleJobService.class).create().get().onStartJob(null);
		Intent sample = nextStarted(CollectorService.class);
		assertEquals(CollectorService.takeMotionSampleAction, sample.getAction());

		CollectorService service = Robolectric.buildService(CollectorService.class).create().get();
		Thread feeder = feedAccelerometer(service, 3f);
		handle(service, sample);
		feeder.join();

		Intent result = nextStarted(ManagerService.class);
		assertNotNull(result);
		assertEquals(MovesIntents.ACTION_MOTION_RESULT, result.getAction());
		// With the x axis swinging by 3 m/s², the standard deviation reported to ManagerService
		// must exceed 0.007.
		assertTrue(result.getDoubleExtra(MovesIntents.EXTRA_MOTION_STDDEV, 0) > 0.007);
		assertTrue(CollectorPreferences.getInstance(app).hasRecentMovement());
		// a service going away writes the buffered samples into the open collection
		Robolectric.buildService(SyncService.class).create().destroy();
		manager.flush();
		assertTrue(rowCount(app, cid, "MOV") > 0);
	}

	@Test
	public void hardwareStepsAreTakenWithTheSample() throws Exception {
		String cid = manager.getCurrentCollection().cid;
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
		// Starting the step counter service registers its listener, so the 1150 reading sent below
		// reaches it.
		Robolectric.buildService(SimpleStepCounterService.class).create().startCommand(0, 1);
		// The stored reading is 1000, taken a minute ago; the new reading 1150 gives 1150 - 1000 =
		// 150 steps, expected as "n":150 in the HWS row.
		CollectorPreferences.getInstance(app).setLastHardwareSteps(1000)
				.setLastHardwareStepMillis(System.currentTimeMillis() - 60000).commitEdits();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)).setTimestamp(1L)
				.setValues(new float[] { 1150f }).build());

		CollectorService service = Robolectric.buildService(CollectorService.class).create().get();
		Thread feeder = feedAccelerometer(service, 0f);
		handle(service, new Intent(CollectorService.takeMotionSampleAction, null, app, CollectorService.class));
		feeder.join();

		// recycle and flush write the buffered rows so that rows() can read them.
		manager.recycle(0);
		manager.flush();
		assertTrue(rows(app, cid, "HWS"), rows(app, cid, "HWS").contains("\"n\":150"));
		assertEquals(1150, CollectorPreferences.getInstance(app).getLastHardwareSteps());
	}

	/** The step counter's lone zero is a glitch, skipped wherever it comes; only two zeros in a row reset the count. */
	@Test
	public void loneZeroStepReadingsAreSkipped() throws Exception {
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
		Robolectric.buildService(SimpleStepCounterService.class).create().startCommand(0, 1);
		// Trace: 1150 counts, the following 0 is skipped, 1160 and 1170 count, and the last 0 has
		// no second zero after it, so it is skipped and the count stays 1170.
		for (float steps : new float[] { 1150f, 0f, 1160f, 1170f, 0f }) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)).setTimestamp(1L)
					.setValues(new float[] { steps }).build());
		}
		assertEquals(1170, SimpleStepCounterService.getCounter(false).steps);
	}

	@Test
	public void eleventhFailedSampleRaisesTrackingAlert() throws Exception {
		String cid = manager.getCurrentCollection().cid;
		// Clears the alerts, so the next alert read below is the one this sample raises.
		AlertManager.reset();
		CollectorPreferences prefs = CollectorPreferences.getInstance(app);
		// Ten increments leave the failure count at 10, which makes the failing sample below the
		// eleventh.
		prefs.resetStepCount();
		for (int i = 0; i < 10; i++) {
			prefs.incrementStepCount();
		}
		final CollectorService service = Robolectric.buildService(CollectorService.class).create().get();
		// the sensor covers the three seconds with only five events
		Thread feeder = new Thread(() -> {
			long end = System.currentTimeMillis() + 5000;
			while (!shadowOf(sensors).hasListener(service) && System.currentTimeMillis() < end) {
				Thread.yield();
			}
			for (int i = 0; i < 5; i++) {
				shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
						.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setTimestamp(1 + i * 800000000L)
						.setValues(new float[] { 0f, 0f, SensorManager.GRAVITY_EARTH }).build());
			}
		});
		feeder.start();
		handle(service, new Intent(CollectorService.takeMotionSampleAction, null, app, CollectorService.class));
		feeder.join();

		// The eleventh failure raises the alert with id 1007 and resets the count to 0, and an EVT
		// row records that only 5 events came.
		assertEquals(1007, AlertManager.getInstance(app).getNextAlert().id);
		assertEquals(0, prefs.getStepCount());
		assertTrue(rows(app, cid, "EVT"), rows(app, cid, "EVT").contains("only received: 5"));
	}

	@Test
	public void recycleClosesAndReopensCollection() throws Exception {
		String cid = manager.getCurrentCollection().cid;
		// The recycle request arrives as a started CollectorService intent, which is handled
		// below.
		CollectorScheduler.recycleCollection(app, 0);

		handle(nextStarted(CollectorService.class));

		// The closed collection's state becomes 20 and the newly opened one starts at 10; the new
		// one also gets an event mentioning gps.
		assertEquals(20, collectionState(app, cid));
		String next = manager.getCurrentCollection().cid;
		assertNotEquals(cid, next);
		assertEquals(10, collectionState(app, next));
		assertTrue(rows(app, next, "EVT"), rows(app, next, "EVT").contains("gps"));
	}

	@Test
	public void diagnosticEventIsRecorded() throws Exception {
		String cid = manager.getCurrentCollection().cid;
		// Robolectric only queues started services without running them, so the queued intent is
		// handled explicitly.
		Intents.startCollectorService(app, Event.create("diagnostic", "probe-4711"));

		handle(nextStarted(CollectorService.class));

		assertTrue(rows(app, cid, "EVT"), rows(app, cid, "EVT").contains("probe-4711"));
	}

	@Test
	public void fixOlderThanCollectionIsNotRecorded() throws Exception {
		String cid = manager.getCurrentCollection().cid;
		Location old = new Location(LocationManager.GPS_PROVIDER);
		old.setLatitude(61.5);
		// The fix is dated one second before the collection started.
		old.setTime(manager.getCurrentCollection().startTime - 1000);

		handle(new Intent(CollectorService.locationChangedAction, null, app, CollectorService.class)
				.putExtra(LocationManager.KEY_LOCATION_CHANGED, old));

		// The recycle closes the collection and the flush writes its rows, so the absence of a LOC
		// row and the presence of the EVT row can be read.
		manager.recycle(0);
		manager.flush();
		assertEquals(0, rowCount(app, cid, "LOC"));
		assertTrue(rows(app, cid, "EVT"), rows(app, cid, "EVT").contains("location timestamp in past"));
	}
}
