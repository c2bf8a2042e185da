package com.allalix.moves.collector.sensor;

import android.hardware.SensorEvent;

/**
 * Minimal log for samples received from onSensorChanged.
 */
public class SensorSample {
	
	public final float x;
	public final float y;
	public final float z;
	public final long uptimeMillis;
	
	// wall clock time at which the sample was received
	public final long receivedAt;
	
	// sensor event timestamp from system is in nanos
	public SensorSample(float x, float y, float z, long systemUptimeNanos) {
		this.x = x;
		this.y = y;
		this.z = z;
		// Truncates to whole milliseconds: 1,500,999,999 ns gives 1500 ms.
		this.uptimeMillis = systemUptimeNanos / 1000000L;
		// Wall clock time at construction, not at the event, so it trails the uptime stamp by the
		// delivery delay.
		this.receivedAt = System.currentTimeMillis();
	}

    // factory method
    public static SensorSample fromEvent(SensorEvent event) {
        // Reads values 0 to 2, so the sensor must report at least three values.
        return new SensorSample(event.values[0], event.values[1], event.values[2],
                event.timestamp);
    }

	@Override
	public String toString() {
		return "x: " + x
			 + ", y: " + y
			 + ", z: " + z
			 + ", ts: " + receivedAt
			 + ", uptime: " + uptimeMillis;
	}

}
