package com.allalix.moves.util;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.allalix.moves.log.Logger;

/**
 * A flat state machine whose current state name is kept in preferences, so a new instance (for
 * example after the process was killed) resumes where the last one was. Messages are handled on
 * the looper given to the constructor: each one goes to the current state's processMessage, and
 * to onUnhandledMessage when the state does not handle it.
 */
public abstract class StateMachine extends Handler {

	/** Preference key of the current state name, also cleared by CollectorPreferences. */
	static final String currentStateKey = "_ssm_current_state_id";

	/** Marks the message enter() posts, so it reaches the current state's onTimeout. */
	private static final Object timeoutToken = new Object();

	private final String initialStateName;
	private String tag;
	private boolean verbose;

	private State currentState;

	public StateMachine(String name, Looper looper, String initialStateName) {
		super(looper);
		this.initialStateName = initialStateName;
		this.tag = Logger.tag(name);
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/** Preferences holding the current state name. */
	protected abstract SharedPreferences getPreferences();

	/** Builds the state for a persisted or requested name. */
	protected abstract State createState(String name);

	/** Receives the messages no state handled; logs them by default. */
	protected void onUnhandledMessage(Message msg) {
		if (verbose) {
			Logger.logDebug(tag, "unhandled message: " + msg.what);
		}
	}

	/**
	 * Restores the saved state and resumes it, or enters the initial state when none is saved.
	 */
	public synchronized void start() {
		String saved = getPreferences().getString(currentStateKey, null);
		if (saved != null) {
			if (verbose) Logger.logDebug(tag, "resuming state " + saved);
			currentState = createState(saved);
			saveStateName(currentState.getName());
			currentState.onResume();
		} else {
			if (verbose) Logger.logDebug(tag, "entering initial state " + initialStateName);
			currentState = createState(initialStateName);
			saveStateName(currentState.getName());
			currentState.onEnter();
		}
	}

	/**
	 * Stops handling messages in a state but keeps the saved name, so the next start() resumes.
	 */
	public synchronized void halt() {
		if (verbose) Logger.logDebug(tag, "halt in state " + stateName());
		currentState = null;
	}

	/**
	 * Stops the current state's updates, leaves it and forgets the saved name, so the next
	 * start() begins from the initial state.
	 */
	public synchronized void exit() {
		if (verbose) Logger.logDebug(tag, "exit from state " + stateName());
		if (currentState != null) {
			currentState.onStopUpdates();
			currentState.onExit();
			currentState = null;
		}
		getPreferences().edit().remove(currentStateKey).commit();
	}

	/**
	 * Delivers a timeout to the current state; it runs on the machine's looper, in order with
	 * the messages sent before and after it.
	 */
	public void enter() {
		sendMessage(obtainMessage(0, timeoutToken));
	}

	/**
	 * Leaves the current state and enters the named one; the new name is saved first.
	 */
	public synchronized void transitionTo(String stateName) {
		if (verbose) Logger.logDebug(tag, "transition " + stateName() + " --> " + stateName);
		if (currentState != null) {
			currentState.onExit();
		}
		saveStateName(stateName);
		currentState = createState(stateName);
		currentState.onEnter();
	}

	@Override
	public final void handleMessage(Message msg) {
		State state;
		synchronized (this) {
			state = currentState;
			if (msg.obj == timeoutToken) {
				if (state != null) {
					state.onTimeout();
				} else {
					Logger.logWarning(tag, "timeout while no state is active");
				}
				return;
			}
			if (state != null && state.processMessage(msg)) {
				return;
			}
		}
		onUnhandledMessage(msg);
	}

	private void saveStateName(String stateName) {
		getPreferences().edit().putString(currentStateKey, stateName).commit();
	}

	private String stateName() {
		return currentState != null ? currentState.getName() : null;
	}
}
