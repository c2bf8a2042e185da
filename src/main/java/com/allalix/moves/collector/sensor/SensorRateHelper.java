/*
 * A package-private class that declares no fields or methods.
 */
package com.allalix.moves.collector.sensor;

class SensorRateHelper {
}
