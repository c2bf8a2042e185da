/*
 * Three accuracy modes; the enum carries no values or behavior.
 */
package com.allalix.moves.collector;

public enum AccuracyLevel {

    LOW_ACCURACY,
    HIGH_ACCURACY,
    STATIONARY
}
