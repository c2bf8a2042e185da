/*
 * State machine whose only added behavior is releasing one manager.workSemaphore permit for an
 * unhandled message whose what equals Integer.MIN_VALUE.
 */
package com.allalix.moves.collector.service;

import android.os.Looper;
import android.os.Message;

class ManagerHandler extends MovesStateMachine {

	ManagerHandler(ManagerService manager, Looper looper) {
		super(manager, looper);
	}

    @Override
    protected void onUnhandledMessage(Message msg) {
        switch (msg.what) {
        case Integer.MIN_VALUE:
            manager.workSemaphore.release();
        }
    }
	
}
