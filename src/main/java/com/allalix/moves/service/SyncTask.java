/*
 * Wraps a SyncCallable as a FutureTask that the executors can run, and makes it Comparable so that
 * the pooled executor's priority queue can order it.
 */
package com.allalix.moves.service;

import java.util.concurrent.FutureTask;

class SyncTask extends FutureTask implements Comparable {

    private final SyncEntry entry;
    final SummarySyncService service;
    
    public SyncTask(SummarySyncService service, SyncEntry runnable) {
        super(new SyncCallable(service, runnable));
        this.service = service;
        entry = runnable;
    }

    // newer entries first
    public int compareEntries(SyncTask another) {
        // A larger created time sorts first, so 5000 comes before 3000; compareTo casts, so only
        // SyncTasks can be compared.
        return (entry.created > another.entry.created) ? -1 : (entry.created < another.entry.created) ? 1 : 0;
    }

    @Override
    public int compareTo(Object another) {
        return compareEntries((SyncTask) another);
    }
}
