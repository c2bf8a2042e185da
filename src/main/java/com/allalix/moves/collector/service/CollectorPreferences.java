/*
 * Process-wide store for collector state. Part of it is persisted in the private "collector_state"
 * SharedPreferences, and part lives only in memory: step counts, last counts and labels, the
 * sample timestamp and the accuracy mode. Elapsed-realtime stamps mark state entry, accurate fixes
 * and motion samples so the state machine can measure dwell time and freshness, while wall-clock
 * stamps track reminders and sessions. Most writers share one Editor: simple setters commit at
 * once, but the chainable setters only stage values until applyEdits or commitEdits runs.
 */
package com.allalix.moves.collector.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.allalix.moves.collector.AccuracyLevel;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class CollectorPreferences {

    /**
     * Lazily created singleton. getInstance is synchronized so concurrent first calls get one
     * instance, and only the Context passed on the first call is used.
     */
    private static CollectorPreferences instance = null;
	
	private final SharedPreferences prefs;
	/**
	 * One Editor is reused for every write here, so values staged by the chainable setters stay
	 * pending and are written by the next commit or apply from any method.
	 */
	private final SharedPreferences.Editor editor;
	private long stepCount;
	private long countTimestamp;
	private int lastCount, lastCountSecondary;
	private String lastLabel, lastDetail;
	private long labelTimestamp;
    private final AtomicLong sampleTimestamp = new AtomicLong();
	private AccuracyLevel mode;
	
	private CollectorPreferences(Context context) {		
		prefs = context.getSharedPreferences("collector_state", 
                Context.MODE_PRIVATE);
		editor = prefs.edit();
	}
	
	public static synchronized CollectorPreferences getInstance(Context context) {
		if (instance == null)
			instance = new CollectorPreferences(context);
		return instance;
	}	
	
	public SharedPreferences getPrefs() {
	    return this.prefs;
	}
	
	public void markStateEntered() {
		// elapsedRealtime counts from boot and ignores wall-clock changes, so dwell times computed
		// from it are not skewed by clock adjustments.
		editor.putLong("state_enter_timestamp", 
				SystemClock.elapsedRealtime()).commit();
	}
	
	public long getStateEnterTime() {
		return prefs.getLong("state_enter_timestamp", 0);
	}
	
	public void markRecentMovement() {
		editor.putBoolean("has_recent_movement", true).commit();
	}
	
	public boolean hasRecentMovement() {
		return prefs.getBoolean("has_recent_movement", false);
	}
	
	public void clearRecentMovement() {
		editor.putBoolean("has_recent_movement", false).commit();
	}
	
	public void clearLastAccurateLocation() {
		editor.putLong("last_accurate_location_timestamp", 0).commit();
	}
	
	/**
	 * True only for a fix marked within the last 60 seconds. A cleared stamp (0), a stamp later
	 * than now, or an older stamp all give false. Example: marked at 100000 and checked at 150000
	 * gives 50000 < 60000, so true.
	 */
	public boolean hasRecentAccurateLocation() {
		long now = SystemClock.elapsedRealtime();
		long lastLocation = prefs.getLong("last_accurate_location_timestamp", 0);
		return lastLocation > 0 && lastLocation < now 
				&& ((now - lastLocation) < 60000L);
	}
	
	public void markAccurateLocation() { 
		editor.putLong("last_accurate_location_timestamp", 
				SystemClock.elapsedRealtime()).commit();
	}
	
	/**
	 * -1 means no interval is stored; passing null to the setter removes the key, so reads fall
	 * back to -1.
	 */
	public long getScheduledSamplingInterval() {
		return prefs.getLong(
				"scheduled_motion_sampling_interval", -1);
	}
	
	public void setScheduledSamplingInterval(Long timeMillis) {
		putOrRemoveLong("scheduled_motion_sampling_interval", 
				timeMillis);
	}	
	
    public int getCachedSteps() {
        return prefs.getInt("cached_steps", 0);
    }
    
    public void setCachedSteps(int toCache) {
        editor.putInt("cached_steps", toCache).commit();
    }
	
	/**
	 * Step count, last counts, label and mode are plain fields, so they reset whenever the process
	 * starts fresh.
	 */
	public long getStepCount() {
		return stepCount;
	}
	
	public void incrementStepCount() {
		stepCount++;
	}
	
	/**
	 * Keeps the in-memory count from going below zero.
	 */
	public void decrementStepCount() {
		if (stepCount > 0)
			stepCount--;
	}
	
	public void resetStepCount() {
		stepCount = 0;
	}	
	
	public int getLastCount() {
		return lastCount;
	}
	
	public int getLastCountSecondary() {
		return lastCountSecondary;
	}
	
	public void setLastCounts(int count, int secondaryCount) {
		lastCount = count;
		lastCountSecondary = secondaryCount;
		countTimestamp = SystemClock.elapsedRealtime();
	}
	
	public String getLastLabel() {
		return lastLabel;
	}
	
	public String getLastDetail() {
		return lastDetail;
	}
	
	public void setLastLabel(String label, String detail) {
		lastLabel = label;
		lastDetail = detail;
		labelTimestamp = SystemClock.elapsedRealtime();
	}
	
	/**
	 * Returns the previous sample time and stores now in one atomic step, so two concurrent
	 * callers never see the same previous value. The first call after a reset returns 0.
	 */
	public long swapSampleTimestamp() {
		return sampleTimestamp.getAndSet(SystemClock.elapsedRealtime());
	}
	
    public void resetSampleTimestamp() {
        sampleTimestamp.set(0);
    }
	
	public long getSampleTimestamp() {
		return sampleTimestamp.get();
	}
		
	private void setLastMotionSample(long timestamp) {
		editor.putLong(
				"last_motion_sample_timestamp", timestamp).commit();
	}
	
	public void markMotionSample() {
		setLastMotionSample(SystemClock.elapsedRealtime());
	}
		
	/**
	 * elapsedRealtime restarts at boot, so a stored stamp can be later than now. Such a stamp is
	 * replaced by -1 and persisted. Callers therefore see -1 for an invalid stamp and 0 when none
	 * was ever stored.
	 */
	public long getLastMotionSample() {
		long now = SystemClock.elapsedRealtime();
		long timestamp = prefs.getLong(
				"last_motion_sample_timestamp", 0);
		if (timestamp > now) {
			timestamp = -1;
			setLastMotionSample(timestamp);
		}
		return timestamp;				
	}
	
	/**
	 * Removes the persisted current-state id from the same preferences file that MovesStateMachine
	 * exposes through getPreferences.
	 */
	public void clearCurrentState() {
		putOrRemoveLong(
				"_ssm_current_state_id", null);
	}
	
	private void putOrRemoveLong(String key, Long value) {
	    if (value == null) {
            editor.remove(key).commit();
        } else {
            editor.putLong(key, value).commit();
        }
    }
	
	public AccuracyLevel getMode() {
		return mode;
	}
	
	public void setMode(AccuracyLevel mode) {
		this.mode = mode;
	}

    public long getLastHardwareStepMillis() {
        return prefs.getLong("last_hardware_step_count_millis", 0);
    }

    public int getLastHardwareSteps() {
        return prefs.getInt("last_hardware_step_count", 0);
    }

    /**
     * Chainable setters only stage the value in the shared editor and need a following flush, e.g.
     * setLastHardwareSteps(n).setLastHardwareStepMillis(t).applyEdits().
     */
    public CollectorPreferences setLastHardwareSteps(int val) {
        editor.putInt("last_hardware_step_count", val);
        return this;
    }

    public CollectorPreferences setLastHardwareStepMillis(long val) {
        editor.putLong("last_hardware_step_count_millis", val);
        return this;
    }

    /**
     * apply writes asynchronously and commit blocks until written; either one flushes every value
     * staged in the shared editor.
     */
    public CollectorPreferences applyEdits() {
        editor.apply();
        return this;
    }

    public CollectorPreferences commitEdits() {
        editor.commit();
        return this;
    }

    /**
     * Only stages the clear. When it is flushed, SharedPreferences performs the clear before the
     * staged puts, so values staged in the same batch survive.
     */
    public CollectorPreferences clearAll() {
        editor.clear();
        return this;
    }

    /**
     * Stages zeros without writing them; callers still need applyEdits or commitEdits.
     */
    public CollectorPreferences resetHardwareStepCount() {
        setLastHardwareSteps(0);
        setLastHardwareStepMillis(0);
        return this;
    }

    public CollectorPreferences resetHardwareStepTracking() {
        resetHardwareStepCount();
        return this;
    }

    public long getLastAccountReminder() {
        return prefs.getLong("last_account_create_reminder", 0);
    }

    /**
     * Reminder and summary stamps use wall-clock time, unlike the elapsedRealtime stamps above,
     * and are written with apply.
     */
    public void markAccountReminder() {
        editor.putLong("last_account_create_reminder", System.currentTimeMillis()).apply();
    }

    public long getLastEmailReminder() {
        return prefs.getLong("last_email_verify_reminder", 0);
    }

    public void markEmailReminder() {
        editor.putLong("last_email_verify_reminder", System.currentTimeMillis()).apply();
    }

    public String getLastSummaryDay() {
        return prefs.getString("last_summary_day", null);
    }

    public CollectorPreferences setLastSummaryDay(String val) {
        editor.putString("last_summary_day", val);
        return this;
    }

    public long getLastSummaryActivityCreate() {
        return prefs.getLong("last_summary_activity_create", 0);
    }

    public void markSummaryActivityCreated() {
        editor.putLong("last_summary_activity_create", System.currentTimeMillis()).apply();
    }

    /**
     * Creates a random UUID when none is stored or refresh is true. It is saved with its creation
     * time through a separate editor, so applying it does not flush edits pending in the shared
     * editor.
     */
    public String getSessionId(boolean refresh) {
        String sessionId = prefs.getString("user_session_id", null);
        if (sessionId == null || refresh) {
            sessionId = UUID.randomUUID().toString();
            prefs.edit().putString("user_session_id", sessionId)
                    .putLong("user_session_created_ts", System.currentTimeMillis())
                    .apply();
        }
        return sessionId;
    }

    /**
     * Falls back to now when no creation time is stored, so the age is 0 before any session id
     * exists.
     */
    public long getSessionAge() {
        long now = System.currentTimeMillis();
        long setAt = prefs.getLong("user_session_created_ts", now);
        return now - setAt;
    }
}
