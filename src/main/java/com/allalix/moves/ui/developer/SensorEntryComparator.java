package com.allalix.moves.ui.developer;

import java.util.Comparator;

/**
 * Orders SensorEntry objects by title with String.compareTo. That comparison is case-sensitive by
 * character code, so "Sensor: BMI" sorts before "Sensor: acc". Any non-SensorEntry argument fails
 * the cast with ClassCastException.
 */
final class SensorEntryComparator implements Comparator {

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareEntries((SensorEntry)obj1, (SensorEntry)obj2);
    }

    public int compareEntries(SensorEntry o1, SensorEntry o2) {
        return o1.title.compareTo(o2.title);
    }

}
