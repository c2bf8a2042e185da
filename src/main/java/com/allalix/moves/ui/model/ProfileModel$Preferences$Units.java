package com.allalix.moves.ui.model;

import com.allalix.moves.util.MeasureUnit;

public class ProfileModel$Preferences$Units {

    private Boolean metrics;

    /**
     * When unset, this follows the measure system of the default locale.
     */
    public boolean isMetrics() {
        if (metrics == null) {
            return MeasureUnit.fromDefaultLocale() == MeasureUnit.METRIC;
        } else {
            return metrics;
        }
    }

    public void setMetric(boolean metric) {
        metrics = metric;
    }

}
