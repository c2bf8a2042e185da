/*
 * Lists every sensor the SensorManager reports as a two-line item with a "Sensor: name" title and
 * a summary. The summary gives class, type, vendor, range, delay, power, resolution and version.
 * The list is built once in the constructor by collectSensors and sorted by title with
 * SensorEntryComparator. getView then reads entries back by position.
 */
package com.allalix.moves.ui.developer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class SensorAdapter extends ArrayAdapter<SensorEntry> {

    private LayoutInflater inflater;

    public SensorAdapter(Context context) {
        // The static builder runs before the superclass stores the list, so the entries are a
        // snapshot of the sensors at construction time.
        super(context, android.R.layout.simple_list_item_2, buildSensorList(context));
        this.inflater = LayoutInflater.from(context);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row view is reused; only a missing one is inflated.
        if (view == null) {
            view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }

        TextView text1 = (TextView)view.findViewById(android.R.id.text1);
        TextView text2 = (TextView)view.findViewById(android.R.id.text2);

        SensorEntry entry = getItem(position);

        text1.setText(entry.title);
        text2.setText(entry.summary);

        return view;
    }


    /**
     * The list is raw-typed because SensorEntryComparator implements the raw Comparator.
     */
    private static List buildSensorList(Context context) {
        List entries = new ArrayList();

        collectSensors(context, entries);

        // All titles share the "Sensor: " prefix, so the order is in effect by sensor name,
        // case-sensitive.
        Collections.sort(entries, new SensorEntryComparator());
        return entries;
    }


    private static void collectSensors(Context context, List entries) {
        // One builder is shared across the loop and cleared for each sensor.
        StringBuilder b = new StringBuilder();
        SensorManager sm = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        for (Sensor sensor : sm.getSensorList(Sensor.TYPE_ALL)) {
            b.setLength(0);
            String title = "Sensor: " + sensor.getName();

            b.append("Class: ").append(sensor.getClass().getSimpleName());
            b.append(", type: ").append(describeSensorType(sensor.getType()));
            b.append(", vendor: ").append(sensor.getVendor());
            b.append(", maxRange: ").append(sensor.getMaximumRange());
            b.append(", minDelay: ").append(sensor.getMinDelay());
            // The value from getPower is labelled in milliamperes.
            b.append(", power: ").append(sensor.getPower()).append("mA");
            b.append(", resolution: ").append(sensor.getResolution());
            b.append(", version: ").append(sensor.getVersion());

            entries.add(new SensorEntry(title, b.toString()));
        }
    }


    /**
     * Converts a sensor type code to a readable label and keeps the numeric code in parentheses,
     * so types without a case are still identifiable.
     */
    private static String describeSensorType(int sensorType) {
        String type;
        switch(sensorType) {
            case Sensor.TYPE_ACCELEROMETER:
                type = "accelerometer";
                break;
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                type = "ambient temperature";
                break;
            case Sensor.TYPE_GRAVITY:
                type = "gravity";
                break;
            case Sensor.TYPE_LIGHT:
                type = "light";
                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                type = "linear acceleration";
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                type = "magnetic field";
                break;
            case Sensor.TYPE_ORIENTATION:
                type = "orientation (depr.)";
                break;
            case Sensor.TYPE_PRESSURE:
                type = "pressure";
                break;
            case Sensor.TYPE_PROXIMITY:
                type = "proximity";
                break;
            case Sensor.TYPE_RELATIVE_HUMIDITY:
                type = "relative humidity";
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                type = "rotation vector";
                break;
            case Sensor.TYPE_TEMPERATURE:
                type = "temperatur (depr.)";
                break;
            default:
                // An unmatched code still shows its number, e.g. 42 gives "unknown sensor type
                // (42)".
                type = "unknown sensor type";
                break;
        }

        // For example, Sensor.TYPE_ACCELEROMETER, which is 1, yields "accelerometer (1)".
        return type + " (" + sensorType + ")";
    }

}
