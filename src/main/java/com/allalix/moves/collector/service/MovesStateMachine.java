/*
 * State machine that runs the collector's accuracy states by name. It passes "highAccuracy" to the
 * base constructor, builds each state on request, and keeps its persisted data in the
 * CollectorPreferences file.
 */
package com.allalix.moves.collector.service;

import android.content.SharedPreferences;
import android.os.Looper;

import com.allalix.moves.provider.MovesContract.Event;
import com.allalix.moves.util.State;
import com.allalix.moves.util.StateMachine;

class MovesStateMachine extends StateMachine {

    final ManagerService manager;

    public MovesStateMachine(ManagerService manager, Looper looper) {
        super("MovesStateMachine", looper, "highAccuracy");
        this.manager = manager;
        setVerbose(false);
        setTag("Moves.MovesStateMachine");
    }

    @Override
    protected SharedPreferences getPreferences() {
        // States are kept in the collector_state preferences, the file where
        // CollectorPreferences.clearCurrentState removes the stored current-state id.
        return CollectorPreferences.getInstance(manager).getPrefs();
    }

    @Override
    protected State createState(String name) {
        // Unknown names never fail: an error event is queued and a HighAccuracyState is returned
        // instead.
        State created;
        if ("lowAccuracy".equals(name)) {
            created = new LowAccuracyState(this);
        } else if ("highAccuracy".equals(name)) {
            created = new HighAccuracyState(this);
        } else if ("stationary".equals(name)) {
            created = new StationaryState(this);
        } else {
            manager.pendingEvents.add(Event.create(
                    "state", "could not create state from: " + name + ", returning highAccuracy", (Throwable) null));
            created = new HighAccuracyState(this);                    
        }
        return created;
    }
}
