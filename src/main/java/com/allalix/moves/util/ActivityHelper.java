package com.allalix.moves.util;

import android.app.Activity;
import android.media.AudioManager;

/**
 * Set-up of the summary screen's window, done once in onCreate.
 */
public class ActivityHelper {

	/**
	 * The storyline share plays its scanner sound on the music stream (MediaPlayer's default), so
	 * the volume keys are pointed at that stream while the screen shows.
	 */
	public static void setUp(Activity activity) {
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

}
