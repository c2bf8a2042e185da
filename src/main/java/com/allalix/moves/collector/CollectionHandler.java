/*
 * Runs queued commands for a CollectionManager on that manager's looper thread, so the manager's
 * collection state and pending lists change one message at a time. Each message's what code picks
 * an action: opening or closing a collection, syncing, enabling, clearing data, or buffering
 * events, locations, steps, samples and zones. A ResultHolder payload is unwrapped first and
 * released once the switch has run, even if it throws.
 */
package com.allalix.moves.collector;

import android.os.Handler;
import android.os.Message;

import com.allalix.moves.collector.sensor.SampleBatch;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.LocationRecord;
import com.allalix.moves.provider.MovesContract;
import com.allalix.moves.provider.MovesContract.Event;
import com.allalix.moves.provider.MovesContract.StepData;
import com.allalix.moves.provider.TimestampedZone;

import java.util.ArrayList;
import java.util.List;

final class CollectionHandler extends Handler {

    final CollectionManager owner;

    public CollectionHandler(CollectionManager manager) {
        super(manager.getLooper());
        owner = manager;
    }
    @Override
    public void handleMessage(Message msg) {

        if (CollectionManager.DEBUG) Logger.logDebug(CollectionManager.TAG, "handleMessage: " + msg);

        // only messages 3, 4 and 5 are accepted while disabled
        if (!owner.enabled && msg.what != 3
                && msg.what != 5
                && msg.what != 4) {
            // Code 4 has to pass this gate, otherwise a disabled manager could never be switched
            // back on.
            Logger.logWarning(CollectionManager.TAG, "collection manager disabled, not accepting message: " + msg);
            return;
        }

        ResultHolder holder = null;

        Object obj = msg.obj;
        // Senders that wait for completion wrap the payload in a ResultHolder; obj then holds the
        // inner payload for the cases below.
        if (msg.obj instanceof ResultHolder) {
            holder = (ResultHolder)msg.obj;
            obj = holder.payload;
        }

        try {

            switch (msg.what) {

            case 1:
                // The current collection is closed before a new one starts, and arg1 is passed on
                // to startCollection.
                owner.closeCollection();
                owner.startCollection(msg.arg1);
                break;

            case 2: case 6:
                owner.closeCollection();
                break;

            case 3:
                owner.sync(obj);
                break;

            case 4:

                // This reads msg.obj directly, so the Boolean has to arrive unwrapped; disabling
                // also stops collecting.
                owner.enabled = (Boolean) msg.obj;
                if (!owner.enabled) owner.stopCollecting();
                if (CollectionManager.DEBUG) Logger.logDebug(CollectionManager.TAG, "set mEnabled to: " + owner.enabled);
                break;

            case 5:
                MovesContract.clearData(owner.getContext());
                // The in-memory collection reference is dropped along with the stored data.
                owner.currentCollection = null;
                break;

            case 10:
                // The payload is either a batch array or a single Event; a single Event is wrapped
                // so writeEvents always gets an array.
                if (obj instanceof Event[]) {
                    owner.writeEvents((Event[]) obj);
                } else {
                    owner.writeEvents(new Event[] { (Event) obj });
                }
                break;

            case 11:
                // The lists are created lazily on first use; this handler only appends to them.
                if (owner.locations == null) {
                    owner.locations = new ArrayList<LocationRecord>();
                }
                owner.locations.add((LocationRecord)obj);
                break;

            case 12:
                if (owner.steps == null) owner.steps = new ArrayList<StepData>();
                // The payload is one StepData or a List of them; anything else fails the cast.
                if (obj instanceof StepData) {
                    owner.steps.add((StepData) obj);
                } else {
                    owner.steps.addAll((List<StepData>) obj);
                }
                break;

            case 13:
                owner.writeSamples((SampleBatch)obj);
                break;

            case 14:
                if (owner.aggregatedSteps == null) owner.aggregatedSteps = new ArrayList<StepData>();
                if (obj instanceof StepData) {
                    owner.aggregatedSteps.add((StepData) obj);
                } else {
                    owner.aggregatedSteps.addAll((List<StepData>) obj);
                }
                break;

            case 15:
                owner.addZone((TimestampedZone) obj);
                break;

            default:
                throw new IllegalArgumentException("unknown message what: " + msg.what);
            }
        } finally {
            // This runs after success or an exception, the default case included, so a sender
            // waiting on the latch is woken.
            if (holder != null) { holder.release(); }
        }
    }
}
