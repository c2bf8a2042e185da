package com.allalix.moves.util;

import android.os.Message;

/**
 * One state of a {@link StateMachine}. Every callback is a no-op by default, so a state only
 * overrides what it reacts to.
 */
public class State {

	public State() {}

	/**
	 * The name is what the machine persists, so a state can be rebuilt from it.
	 */
	public String getName() {
		return getClass().getSimpleName();
	}

	/** Called when the machine moves into this state. */
	public void onEnter() {}

	/** Called when the machine leaves this state. */
	public void onExit() {}

	/** Called instead of onEnter when the state is restored from the saved name. */
	public void onResume() {}

	/** Called when the machine's timeout fires while in this state. */
	public void onTimeout() {}

	/** Called before onExit when the machine is exited for good. */
	public void onStopUpdates() {}

	/**
	 * Returns true when the message was handled; false passes it to the machine's
	 * onUnhandledMessage.
	 */
	public boolean processMessage(Message msg) {
		return false;
	}
}
