package com.allalix.moves.util;

import com.allalix.moves.provider.LocationRecord;

/**
 * Utility class focusing on various comparisons and equality tests
 */
public class LocationComparator {

    /**
     * @return {@code true} if {@code loc1} and {@code loc2} match in latitude, longitude, and
     *         accuracy values, or are both {@code null}
     */
    public static boolean sameLocation(LocationRecord loc1, LocationRecord loc2) {
        if (loc1 == null && loc2 == null) {
            return true;
        } else if (loc1 == null || loc2 == null) {
            return false;
        } else {
            // Exact equality on latitude, longitude and accuracy with no tolerance; time and
            // provider are not compared.
            return loc1.location.getLatitude() == loc2.location.getLatitude()
                    && loc1.location.getLongitude() == loc2.location.getLongitude()
                    && loc1.location.getAccuracy() == loc2.location.getAccuracy();
        }
    }
    
}
