package com.allalix.moves.util;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.log.Logger;

import java.util.Locale;

/**
 * Small unit measure class for handling unit system (e.g. metric and imperial systems)
 * conversions
 */
public final class MeasureUnit {

    private static final String TAG = Logger.tagFor(MeasureUnit.class);

    private static final boolean DEBUG = DeepLinks.debugMode;

    /**
     * The constructor is private, so these two are the only instances and convertFromMetric can
     * compare by identity.
     */
    public static final MeasureUnit METRIC = new MeasureUnit("metric");

    public static final MeasureUnit IMPERIAL = new MeasureUnit("imperial");

    private final String name;

    private MeasureUnit(String name) {
        this.name = name;
    }

    /**
     * 
     * @param locale the locale used to resolve to
     * @return {@code IMPERIAL} if {@code locale.getCountry()} matches {@code Locale.US.getCountry()}
     *      and {@code METRIC} otherwise
     */
    public static MeasureUnit fromLocale(Locale locale) {
        if (locale == null) {
            throw new IllegalArgumentException("locale to MeasureUnit must be non null");
        }
        MeasureUnit result;
        // Only the country is checked: any locale with country US is imperial, whatever its
        // language; all others are metric.
        if (Locale.US.getCountry().equals(locale.getCountry())) {
            result = IMPERIAL;
        } else {
            result = METRIC;
        }
        if (DEBUG) {
            Logger.logDebug(TAG, "resolved locale " + locale + " to system: " + result.name);
        }
        return result;
    }

    /**
     * @see #fromLocale(Locale)
     * @return MeasureUnit resolved from default locale
     */
    public static MeasureUnit fromDefaultLocale() {
        return fromLocale(Locale.getDefault());
    }

    /**
     * @return {@code true} if {@code another} is a measure unit named the same
     */
    @Override
    public boolean equals(Object another) {
        if (another == null || !(another instanceof MeasureUnit)) {
            return false;
        }
        return ((MeasureUnit) another).name.equals(name);
    }

    /**
     * @return hashcode for measure unit
     */
    @Override
    public int hashCode() {
        // Depends only on name, matching equals.
        int result = (name != null ? name.hashCode() : 0);
        result += 553;
        return result;
    }

    public static double kilometersToMiles(double kilometers) {
        // Divides by kilometers per mile: 16.09 km gives about 10 miles.
        return kilometers / 1.609339952f;
    }

    public static double convertFromMetric(MeasureUnit unit, double kilometers) {
        // Anything other than METRIC, including null, is converted to miles.
        return unit != METRIC ? kilometersToMiles(kilometers) : kilometers;
    }

}
