/*
 * Computes the mean and population standard deviation of acceleration magnitude, in units of
 * standard gravity, over a batch's samples and stores both back on the batch. A first pass
 * converts each sample to a magnitude and sums; a second pass sums squared deviations from that
 * mean.
 */
package com.allalix.moves.util;

import android.hardware.SensorManager;

import com.allalix.moves.collector.sensor.SampleBatch;
import com.allalix.moves.collector.sensor.SensorSample;

/**
 * Computes simple acceleration metrics (mean and standard deviation of the magnitude, in G) over
 * a sample of accelerometer values.
 */
public class AccelerationStats {

    public static void computeStats(SampleBatch batch) {
        double variance = 0;
        double mean = 0;
        double std = 0;
        int n = batch.samples.size();
        double[] saved = new double[n];
        // An empty batch skips both passes, so mean and deviation are stored as 0.
        if (n > 0) {
            for (int i = 0; i < n; i++) {
                SensorSample sample = batch.samples.get(i);
                double x = sample.x / SensorManager.GRAVITY_EARTH;
                double y = sample.y / SensorManager.GRAVITY_EARTH;
                double z = sample.z / SensorManager.GRAVITY_EARTH;
                // A sample of (0, 0, 9.80665) yields magnitude 1.0.
                saved[i] = Math.sqrt(x * x + y * y + z * z);
                mean += saved[i];
            }
            mean = mean / n;
            
            for (int i = 0; i < n; i++) {
                double diff = saved[i] - mean;
                variance += diff * diff;
            }
            // Divides by n, not n - 1; magnitudes 1.0 and 1.2 give mean 1.1, variance 0.01 and
            // deviation 0.1.
            std = Math.sqrt(variance / n);
        }
        batch.deviation = std;
        batch.mean = mean;
    }
}
