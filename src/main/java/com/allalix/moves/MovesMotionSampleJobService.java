/*
 * On Lollipop and later, scheduleMotionSampling schedules this job as a periodic job with id 1 to
 * take motion samples. Each run queues a takeMotionSampleAction intent to CollectorService and
 * reports that no work is left.
 */
package com.allalix.moves;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;

import com.allalix.moves.collector.service.CollectorService;

/**
 * JobService which callbacks into the CollectorService in order to
 * function as an AlarmManager-compatible scheduled component.
 */
@SuppressLint("NewApi")
public class MovesMotionSampleJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        final Context context = getApplicationContext();
        Intent sampleIntent = new Intent(CollectorService.takeMotionSampleAction, null,
                context, CollectorService.class);
        CollectorService.enqueueIntent(context, sampleIntent);
        // Returning false tells the scheduler the job is done at once, because the sampling work
        // is handed to CollectorService.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false asks the system not to reschedule this run if it is stopped.
        return false;
    }
}
