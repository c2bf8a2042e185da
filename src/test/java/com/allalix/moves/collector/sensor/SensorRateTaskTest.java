/*
 * Checks that SensorRateTask, asked for 20, retries with a shorter delay when too few
 * accelerometer events arrive. It never goes below the sensor's minimum delay, and that delay is
 * what the task returns.
 */
package com.allalix.moves.collector.sensor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.allalix.moves.AppTestCase;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The developer's accelerometer-delay measurement (the task the preference starts). */
public class SensorRateTaskTest extends AppTestCase {

	@Test
	public void tooFewEventsShortenThePeriodDownToTheSensorMinimum() throws Exception {
		final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(accelerometer).setMinDelay(25000);
		shadowOf(sensors).addSensor(accelerometer);

		SensorRateTask task = new SensorRateTask(app, 20);
		task.execute(new Integer[] { 20 });
		// the first trial asks for 50000 µs (20 Hz) but gets half the 60 events it expects
		long end = System.currentTimeMillis() + 5000;
		// execute runs the task off the test thread, so the test waits up to 5 s for its listener
		// before sending any events.
		while (shadowOf(sensors).getListeners().isEmpty() && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		// Thirty events 100 ms apart span 3 s, a rate of 10 Hz.
		for (int i = 0; i < 30; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setTimestamp(i * 100000000L).setValues(new float[] { 0f, 0f, 9.8f }).build());
		}

		// 25000 µs is the minimum set above, so the shortened delay was clamped to the sensor's
		// floor.
		assertEquals(25000L, task.get(10, TimeUnit.SECONDS));
	}
}
