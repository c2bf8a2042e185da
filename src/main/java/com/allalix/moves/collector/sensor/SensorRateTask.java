/*
 * Runs SensorRateTester.measureDelay on the AsyncTask background thread and returns the chosen
 * period in microseconds as a Long. The Context constructor builds a tester for the default
 * accelerometer.
 */
package com.allalix.moves.collector.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;

public class SensorRateTask extends AsyncTask {

	private SensorRateTester tester;
	
	public SensorRateTask(SensorRateTester tester) {
		this.tester = tester;
	}
	
	public SensorRateTask(Context context, int hertz) {
		this(new SensorRateTester((SensorManager)context.getSystemService(
				Context.SENSOR_SERVICE), Sensor.TYPE_ACCELEROMETER));
	}
	
	@Override protected Object doInBackground(Object[] hertz) {
		// The first execute argument must be an Integer rate in hertz; later arguments are
		// ignored.
		return measureDelay((Integer) hertz[0]);
	}
	
	protected Long measureDelay(Integer... hertz) {
		final int testHertz = hertz[0];
	    return tester.measureDelay(testHertz);
	}
}
