package com.allalix.moves.ui.developer;

/**
 * Immutable title and summary pair for one sensor row, filled by SensorAdapter.collectSensors.
 */
class SensorEntry {

    final String title;
    final String summary;

    public SensorEntry(String title, String summary) {
        this.title = title;
        this.summary = summary;
    }
}
