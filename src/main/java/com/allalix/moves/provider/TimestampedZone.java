/*
 * Pairs a time zone ID with the wall-clock time in epoch millis at construction; createDefault
 * takes the device's default zone, and toString prints both fields.
 */
package com.allalix.moves.provider;

import java.util.TimeZone;

public final class TimestampedZone {
    public long timestamp;
    public String timeZoneId;

    public TimestampedZone(String timeZoneId) {
        this.timestamp = System.currentTimeMillis();
        this.timeZoneId = timeZoneId;
    }

    public static TimestampedZone createDefault() {
        return new TimestampedZone(TimeZone.getDefault().getID());
    }

    @Override
    public String toString() {
        return "{timestamp: "+timestamp+",name: "+timeZoneId+"}";
    }

}
