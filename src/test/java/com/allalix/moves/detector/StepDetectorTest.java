/*
 * Feeds seven step-detector events to the StepDetector instance and records the filtered total its
 * listener reports for each event, showing that steps count only once a run of six is reached.
 */
package com.allalix.moves.detector;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;

import com.allalix.moves.AppTestCase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The walking filter the step tracker rests on: steps count once a run of six is reached. */
public class StepDetectorTest extends AppTestCase {

	@Test
	public void stepsCountAsWalkingOnlyAfterARunOfSix() {
		StepDetector detector = StepDetector.getInstance(app);
		final List<Integer> filtered = new ArrayList<Integer>();
		StepListener listener = (steps, total, timestamp) -> filtered.add(total);
		detector.registerListener(listener);
		Sensor stepSensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
		try {
			for (int i = 0; i < 7; i++) {
				detector.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(stepSensor).setValues(new float[] { 1f }).build());
			}
		} finally {
			// Unregistering in finally keeps the listener off the detector instance even if an
			// event throws.
			detector.unregisterListener(listener);
		}
		// The first five events report 0; the sixth reports 6 for the whole run, and the seventh
		// reports 1.
		assertEquals("[0, 0, 0, 0, 0, 6, 1]", filtered.toString());
	}
}
