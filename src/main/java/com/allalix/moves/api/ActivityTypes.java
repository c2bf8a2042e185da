package com.allalix.moves.api;

/**
 * Activity types the user profile keeps a summary order and units for.
 */
public final class ActivityTypes {

	/**
	 * Walking, running and cycling: every type ProfileStore gives a stored order when it
	 * initialises.
	 */
	public static final String[] ALL = { "wlk", "run", "cyc" };

	private ActivityTypes() {
	}

}
