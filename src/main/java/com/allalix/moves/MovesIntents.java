package com.allalix.moves;

import android.content.Intent;

/**
 * Intent actions and extras passed between the collector and the screens, and builders for the
 * intents that carry them.
 */
public final class MovesIntents {

    /** A motion sample was taken; carries EXTRA_MOTION_STDDEV. */
    public static final String ACTION_MOTION_RESULT = AppConfig.actionKey("ACTION_MOTION_RESULT");
    /** Steps were recognized by the step tracker; carries EXTRA_STEPS and EXTRA_FILTERED_STEPS. */
    public static final String ACTION_STEP_RECOGNIZED = AppConfig.actionKey("ACTION_STEP_RECOGNIZED");
    /** The unit shown for an activity changed. */
    public static final String ACTION_ACTIVITY_UNIT_CHANGE = AppConfig.actionKey("ACTION_ACTIVITY_UNIT_CHANGE");

    /** double: standard deviation of the acceleration in the motion sample. */
    public static final String EXTRA_MOTION_STDDEV = AppConfig.extraKey("EXTRA_MOTION_STDDEV");
    /** int: steps reported by the detector. */
    public static final String EXTRA_STEPS = AppConfig.extraKey("EXTRA_STEPS");
    /** int: steps added to the cached count. */
    public static final String EXTRA_FILTERED_STEPS = AppConfig.extraKey("EXTRA_FILTERED_STEPS");

    private MovesIntents() {
    }

    public static Intent buildMotionIntent(double stddev) {
        return new Intent(ACTION_MOTION_RESULT).putExtra(EXTRA_MOTION_STDDEV, stddev);
    }

    public static Intent buildStepIntent(int steps, int filteredSteps) {
        return new Intent(ACTION_STEP_RECOGNIZED)
                .putExtra(EXTRA_STEPS, steps)
                .putExtra(EXTRA_FILTERED_STEPS, filteredSteps);
    }

}
