/*
 * Runs the inherited sensor rate measurement for the given sensor type and shows the result in a
 * short toast through the owner's context.
 */
package com.allalix.moves.ui.campaigns;

import android.content.Context;
import android.widget.Toast;

import com.allalix.moves.collector.sensor.SensorRateTask;

class SensorDelayTask extends SensorRateTask {
    final BasePreferences owner;

    SensorDelayTask(BasePreferences owner, Context context, int sensorType) {
        super(context, sensorType);
        this.owner = owner;
    }

    @Override
    protected void onPostExecute(Object rate) {
        // The result arrives as an Object and is cast to Long; any other type throws
        // ClassCastException here.
        this.showDelay((Long) rate);
    }

    protected void showDelay(Long millis) {
        Toast.makeText(this.owner.context, "delay: " + millis, Toast.LENGTH_SHORT).show();
    }
}
