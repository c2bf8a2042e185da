/*
 * Keeps an ordered list of display units and the current one for each activity type, and tells
 * registered listeners when the current summary unit changes. A single instance is built on first
 * request and loaded from the profile's unit order for cyc, run and wlk; setUnits can replace an
 * entry later. nextUnit cycles forward and skips units other than distance, duration and steps,
 * and getUnitList renders the order starting at the current unit. Listeners are held weakly in a
 * static list and dropped once collected.
 */
package com.allalix.moves.ui.campaigns;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class UnitManager {
		
	private static UnitManager instance;
	private final HashMap<String, UnitState> units;
	private static final boolean debug = DeepLinks.debugMode;
	private static final String TAG = Logger.tagFor(UnitManager.class);
	/**
	 * Weak references, so registering here does not keep a listener alive.
	 */
	private static final ArrayList<WeakReference<UnitChangeListener>> listeners
		= new ArrayList<WeakReference<UnitChangeListener>>();
	
	private UnitManager() {
		units = new HashMap<String, UnitState>();
	}
	
	/**
	 * The profile is used only on the first call; later calls return the existing instance and
	 * ignore it.
	 */
	public static UnitManager getInstance(ProfileStore profile) {
		synchronized (UnitManager.class) {
			if (instance == null) {
				instance = new UnitManager();
				instance.loadUnits(profile);
			}
		}
		return instance;
	}
	
	public void setUnits(String activity, String order, String toDisplay) {
		UnitState state = new UnitState();
		// order is split on commas and each part trimmed, so "distance, steps" gives [distance,
		// steps]; a toDisplay value not in the list falls back to index 0.
		state.units = trimAll(order.split(","));
		state.index = (toDisplay != null)?
			indexOf(state.units, toDisplay, 0) : 0;
		units.put(activity, state);
	}
	
	public void loadUnits(ProfileStore profile) {
		String[] activities = new String[] {
			"cyc",
			"run",
			"wlk"
		};
		for (String activity : activities) {
			setUnits(activity, profile.getActivityOrder(activity), null);
		}
	}
	
	public String getCurrentUnit(String activity) {
		UnitState state = units.get(activity);
		// The activity must be one that was earlier passed to setUnits.
		return state.units[state.index];
	}
	
	/**
	 * Advances to the next summary unit of the activity, wrapping around,
	 * and notifies the listeners.
	 */
	public String nextUnit(String activity) {
		UnitState state = units.get(activity);
		// Example: [distance, pace, steps] at index 0 moves to pace, which is not a summary unit,
		// so the recursive call moves on to steps, and only steps is announced.
		if (++state.index == state.units.length) {
			state.index = 0;
		}
		String unit = state.units[state.index];
		if (!isSummaryUnit(unit)) {
			unit = nextUnit(activity);
		} else {
			notifyUnitChange(activity, unit);
		}
		return unit;
	}
	
	/**
	 * Returns the units joined with commas, starting at the current one.
	 */
	public String getUnitList(String activity) {
		UnitState state = units.get(activity);
		// Null for an unknown activity; otherwise each unit appears once, rotated to start at
		// index, e.g. [distance, duration, steps] at 1 gives "duration,steps,distance".
		return (state != null)?
				join(new StringBuilder(), state.units, state.index, ",") : null;
	}
	
	private void notifyUnitChange(String activity, String unit) {
		if (debug) Logger.logDebug(TAG, "fireing unit change on " + listeners.size() + " listeners");
		Iterator<WeakReference<UnitChangeListener>> iterator = listeners.iterator();
		while (iterator.hasNext()) {
			// Listeners that have already been collected are removed during the loop.
			UnitChangeListener listener = iterator.next().get();
			if (listener != null) {
				listener.onActivityUnitChange(activity, unit);
			} else {
				iterator.remove();
			}
		}
	}
	
	public void addListener(UnitChangeListener listener) {
		listeners.add(new WeakReference<UnitChangeListener>(listener));
	}
	
	public void removeListener(UnitChangeListener listener) {
		Iterator<WeakReference<UnitChangeListener>> iterator = listeners.iterator();
		while (iterator.hasNext()) {
			UnitChangeListener l = iterator.next().get();
			if (l != null) {
				// Compared by identity; only the first matching registration is removed, and
				// collected entries found before it are dropped too.
				if (l == listener) {
					iterator.remove();
					break;
				}
			} else {
				iterator.remove();
			}
		}
		if (debug) Logger.logDebug(TAG, "unregistered, size: " + listeners.size());
	}
	
	public void clearListeners() {
		for (WeakReference<UnitChangeListener> listener : listeners) {
			if (listener.get() != null) {
				listener.clear();
			}
		}
		listeners.clear();
	}
	
	private static String join(StringBuilder sb, String[] arr, int i0, String delim) {
		sb.setLength(0);
		int i = 0, len = arr.length;
		while (i < len) {
			// i counts appended items while i0 walks the array and wraps to 0 at its end, so
			// exactly len entries are appended.
			if (i0 == len) i0 = 0;
			sb.append(arr[i0]).append(delim);
			i++; i0++;
		}
		int endIndex = sb.length();
		// Removes the delimiter left after the last entry.
		return sb.delete(endIndex - delim.length(), endIndex).toString();
	}
	
	private String[] trimAll(String[] strs) {
		int len = strs.length;
		String[] trimmed = new String[len];
		for (int i = 0; i < len; i++) {
			trimmed[i] = strs[i].trim();
		}
		return trimmed;
	}
	
	private static boolean isSummaryUnit(String u) {
		return "distance".equals(u) ||
				"duration".equals(u) ||
				"steps".equals(u);
	}
	
	private static int indexOf(String[] arr, String val, int defaultVal) {
		int len = arr.length;
		for (int i = 0; i < len; i++) {
			if (arr[i].equals(val)) {
				return i;
			}
		}
		return defaultVal;
	}

}
