/*
 * Helper that an activity forwards its lifecycle and menu calls to; it records app open, resume
 * and close events and reacts to sign-out. onStart and onStop raise and lower an application-wide
 * active count, and the background checks read that count, so their answers depend on the count
 * change made earlier in the same call. While the activity is resumed, a FinishReceiver listens
 * for the local sign-out broadcast. The helper also saves and restores the activity title and can
 * turn off the hardware menu key flag through reflection.
 */
package com.allalix.moves.ui.campaigns;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewConfiguration;

import com.allalix.moves.AccountManager;
import com.allalix.moves.CollectorScheduler;
import com.allalix.moves.DeepLinks;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.R;
import com.allalix.moves.collector.service.CollectorPreferences;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.MovesContract;
import com.allalix.moves.ui.phone.HelpActivity;
import com.allalix.moves.util.Intents;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDelegate {
	
	private static final String TAG = Logger.tagFor(ActivityDelegate.class);
	private static final boolean DEBUG = DeepLinks.debugMode;
	
	/**
	 * Package-visible so FinishReceiver can finish this activity and start the next screen from
	 * it.
	 */
	final Activity activity;
	/**
	 * Title shown before the last setTitle call; null when nothing is saved.
	 */
	private CharSequence savedTitle;
	/**
	 * True only if disablePermanentMenuKey changed the flag, so restorePermanentMenuKey undoes
	 * only that change.
	 */
	private boolean hadPermanentMenuKey = false;
	private final BroadcastReceiver resumeReceiver = new FinishReceiver(this);
	
	public ActivityDelegate(Activity activity) {
		this.activity = activity;
	}
	
	public void onDestroy() {
		if (DEBUG) Logger.logDebug(TAG, "onDestroy, isLeaveToBackground: " + isLeaveToBackground());
	}
	
	public void setTitle(int resId) {
		setTitle(activity.getString(resId));
	}
	
	public void setTitle(CharSequence title) {
		// Only one previous title is kept: calling setTitle(A) and then setTitle(B) saves A, so
		// restoreTitle returns to A and not to the original title.
		this.savedTitle = activity.getTitle();
		activity.setTitle(title);
	}
	
	public void restoreTitle(boolean forced) {
		// Without a saved title nothing changes unless forced, in which case the title is set to
		// null.
		if (savedTitle != null || forced) {
			activity.setTitle(savedTitle);
		}
		savedTitle = null;
	}
	
	public void onResume() {
		
		if (DEBUG) Logger.logDebug(TAG, "onResume: " + activity + ", isReturnFromBackground: " + isReturnFromBackground());
		
		// A JSON failure skips only this resume event; the receiver below is still registered.
		try {
			
			String session = CollectorPreferences.getInstance(activity).getSessionId(false);
			JSONObject details = new JSONObject();
			details.put("activity", activity.getLocalClassName());
			MovesContract.Event event = MovesContract.Event.create("resume", details.toString());
			CollectorScheduler.recordEvents(activity, event.withSession(session));
			
		} catch (JSONException e) {}
		
		// Paired with the unregister in onPause; on sign-out the receiver finishes this activity.
		LocalBroadcastManager.getInstance(activity).registerReceiver(resumeReceiver, new IntentFilter(AccountManager.ACTION_SIGN_OUT));
		
	}
	
	public void onPause() {
		if (DEBUG) Logger.logDebug(TAG, "onPause: " + activity + ", isLeaveToBackground: " + isLeaveToBackground());
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(resumeReceiver);
	}
	
	public void onStop() {
		
		// Lowered first so that isLeaveToBackground below sees the count without this activity.
		MovesApplication.getInstance().decrementActiveCount();

		String session = CollectorPreferences.getInstance(activity).getSessionId(false);
		if (isLeaveToBackground()) {
			// The age is divided by 1000 for duration_seconds, e.g. 90500 becomes 90.
			long sessionAge = CollectorPreferences.getInstance(activity).getSessionAge() / 1000L;
			try {
				JSONObject details = new JSONObject();
				details.put("duration_seconds", sessionAge);
				MovesContract.Event event = MovesContract.Event.create("close", details.toString());
				CollectorScheduler.recordEvents(activity, event.withSession(session));
			} catch (JSONException e) {}
		}
		
		
		if (DEBUG) Logger.logDebug(TAG, "onStop: " + activity + ", isLeaveToBackground: " + isLeaveToBackground());
		
	}
	
	public void onStart() {
		// The count is raised here and lowered in onStop, so these two calls must stay paired: a
		// pause and resume without a stop (a translucent screen on top) leaves it as it is.
		MovesApplication.getInstance().incrementActiveCount();
		
		// Checked after the increment, so an open event is recorded when this is the only active
		// activity, under the session from getSessionId(true).
		if (isReturnFromBackground()) {
			
			String session = CollectorPreferences.getInstance(activity).getSessionId(true);
			MovesContract.Event event = MovesContract.Event.create("open", null).withSession(session);
			CollectorScheduler.recordEvents(activity, event);
		
		}
	}
	
	/**
	 * Returns true if the application is returning from the background.
	 */
	public boolean isReturnFromBackground() {
		return MovesApplication.getInstance().isOnlyActivity();
	}
	
	/**
	 * Returns true if the current user session is leaving the application.
	 */
	public boolean isLeaveToBackground() {
		return MovesApplication.getInstance().isInactive();
	}
	
	/**
	 * Returns true for settings, help and home, which it handles; every other id returns false.
	 */
	public boolean onMenuItemSelected(int menuId) {
		if (menuId == R.id.m_menu_item_settings) {
			activity.startActivity(Intents.settingsIntent(activity));
		}
		
		else if (menuId == R.id.m_menu_item_help) {
			activity.startActivity(new Intent(activity, HelpActivity.class));
		}
		
		else if (menuId == android.R.id.home) {
			// Home, the action bar up button, simply finishes this activity.
			activity.finish();
		}
		
		else {
			if (menuId == R.id.m_menu_item_connected_apps) {
				activity.startActivity(Intents.appsIntent(activity));
			}
			return false;
		}
		
		return true;
		
	}
	
	public void disablePermanentMenuKey() {
		try {
			// Reflection writes the private sHasPermanentMenuKey field of ViewConfiguration; any
			// exception is ignored.
			ViewConfiguration config = ViewConfiguration.get(activity);
			if (config.hasPermanentMenuKey()) {
				this.hadPermanentMenuKey = true;
				Field f = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
				if (f != null) {
					f.setAccessible(true);
					f.setBoolean(config, false);
				}
			}
		} catch (Exception e) {}
	}
	
	public void restorePermanentMenuKey() {
		try {
			// Only a flag turned off by disablePermanentMenuKey is turned back on;
			// hadPermanentMenuKey stays true afterwards.
			if (this.hadPermanentMenuKey) {
				ViewConfiguration config = ViewConfiguration.get(activity);
				Field f = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
				if (f != null) {
					f.setAccessible(true);
					f.setBoolean(config, true);
				}
			}
		} catch (Exception e) {}
		
	}

	
}
