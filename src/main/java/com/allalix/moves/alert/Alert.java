package com.allalix.moves.alert;

import android.content.Context;
import android.os.Build;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.util.DateHelper;

import org.json.JSONObject;

/**
 * Alert for display.
 *
 */
public class Alert implements Comparable {

	/**
	 * AlertQueue deduplicates and ignores by this id, so each factory below uses its own fixed id
	 * and at most one alert per id can be queued.
	 */
	public final int id;

	public final String title;
	public final String message;

	/**
	 * Lower numbers are shown first: 0 (terms, runtime permission) comes before 1 (tracking off,
	 * disk full, tracking error), and so on up to 15.
	 */
	public final int priority;
	public final long created;
	
	public final boolean cancellable;
	/**
	 * Not final and not part of the ordering, so changing it does not move the alert within the
	 * queue.
	 */
	public boolean persistent;
	
	@Override
	public String toString() {
		return "MovesAlert{persistent="+persistent+", id=" + id + ", title=" + title + ", message=" + message
				+ ", priority: " + priority + ", created: " + created + ", cancellable=" + cancellable + "}";
	}

	private Alert(int id, String title, String message, int priority, boolean cancellable, boolean persistent, long created) {
		this.id = id;
		this.title = title;
		this.message = message;
		this.priority = priority;
		this.cancellable = cancellable;
		this.persistent = persistent;
		this.created = created;
	}
	
	
	public Alert(int id, String title, String message, int priority, boolean cancellable, boolean persistent) {
		this(id, title, message, priority, cancellable, persistent, System.currentTimeMillis());
	}

	public Alert(int id, String message, int priority) {
		this(id, null, message, priority, false, false, System.currentTimeMillis());
	}
	public Alert(int id, String message, int priority, boolean cancellable) {
		this(id, null, message, priority, cancellable, false, System.currentTimeMillis());
	}
	

	/**
	 * Builds alert for wifi off scenario
	 * @param context The context
	 * @return The alert
	 */
	public static Alert wifiOffAlert(Context context) {
		final String msg;
		// From API 18 a different message is used for the same alert id 1004.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			msg = context.getString(R.string.m_alert_msg_wifi_scan_off);
		} else {
			msg = context.getString(R.string.m_alert_msg_wifi_off);
		}
		return new Alert(1004, msg, 7, true);
	}
	
	/**
	 * Builds alert for the tracking off status
	 * @param context The context
	 * @return The alert
	 */
	public static Alert trackingOffAlert(Context context) {
		return new Alert(1001, context.getString(R.string.m_alert_msg_tracking_off), 1);
	}
	
	/**
	 * Builds alert for the runtime permission off status
	 * @param context The context
	 * @return The alert
	 */
	public static Alert runtimePermissionOffAlert(Context context) {
		return new Alert(1014, context.getString(R.string.m_alert_msg_runtime_permission_off), 0);
	}
	
	/**
	 * Builds alert for the location off status
	 * @param context The context
	 * @return The alert
	 */
	public static Alert locationServicesOffAlert(Context context) {
		return new Alert(1002, context.getString(R.string.m_alert_msg_location_services_off), 3);
	}

	/**
	 * Builds alert for the gps off status
	 * @param context The context
	 * @return The alert
	 */
	public static Alert gpsOffAlert(Context context) {
		return new Alert(1003, context.getString(R.string.m_alert_msg_gps_off), 6, true);
	}
	
	/**
	 * Builds alert for the network locations off status
	 * @param context The context
	 * @return The alert
	 */
	public static Alert networkLocationsOffAlert(Context context) {
		return new Alert(1008, context.getString(R.string.m_alert_msg_network_locations_disabled), 9, true);
	}
	
	/**
	 * Builds alert for the disk full problem
	 * @param context The context
	 * @return The alert
	 */
	public static Alert diskFullAlert(Context context) {
		return new Alert(1006, context.getString(R.string.m_alert_title_disk_full),
				context.getString(R.string.m_alert_msg_disk_full), 1, false, false);
	}
	
	/**
	 * Builds alert for the tracking error problem
	 * @param context The context
	 * @return The alert
	 */
	public static Alert trackingErrorAlert(Context context) {
		return new Alert(1007, context.getString(R.string.m_alert_title_tracking_error),
				context.getString(R.string.m_alert_msg_tracking_error), 1, false, false);
	}
	
	/**
	 * Builds alert for the account creation reminder
	 * @param context The context
	 * @return The alert
	 */
	public static Alert accountCreateReminderAlert(Context context) {
		return new Alert(1009, context.getString(R.string.m_alert_msg_account_create_reminder), 10, true);
	}
	
	/**
	 * Builds alert for the account created notification
	 * @param context The context
	 * @return The alert
	 */
	public static Alert accountCreatedAlert(Context context) {
		return new Alert(1010, context.getString(R.string.m_alert_msg_account_created), 11, true);
	}
	
	/**
	 * Builds alert for the verify email notification
	 * @param context The context
	 * @return The alert
	 */
	public static Alert verifyEmailAlert(Context context) {
		return new Alert(1011, context.getString(R.string.m_alert_msg_account_verify_email), 12, true);
	}
	
	/**
	 * Builds alert for the no internet connection problem
	 * @param context The context
	 * @return The alert
	 */
	public static Alert noInternetAlert(Context context) {

		long lastUpdate = ProfileStore.getInstance(context).getLastSyncTimestamp();
		// -1 means no sync time is stored; it is kept as -1 so no last-update text is added.
		long elapsed = lastUpdate != -1 ? (System.currentTimeMillis() - lastUpdate) : -1;
		
		// show at least one minute
		if (elapsed != -1) {
			// Example: a sync 20 s ago gives elapsed 20000, raised to 60000 ms, so the text shows
			// one minute.
			elapsed = Math.max(elapsed, 60*1000);
		}
		
		// formatDuration receives seconds, so the milliseconds are divided by 1000 (60000 becomes
		// 60).
		final String lastUp = elapsed != -1 ? context.getString(R.string.m_alert_msg_last_update, DateHelper.formatDuration(context.getResources(), null, elapsed / 1000, true)) : "";
		
		return new Alert(1005, context.getString(R.string.m_alert_msg_no_inet_connection, lastUp), 4, true);
	}
	
	public static Alert fromJson(Context context, JSONObject j) {
		// Always yields a PersistentAlert with id 1012; the context is not used.
		return new PersistentAlert(j);
	}

	public static Alert termsAlert(Context context) {
		return new Alert(1013, context.getString(R.string.m_alert_msg_terms), 0, false);
	}
	
	// ascending order - lowest priority numbers come first,
	// within a priority the earliest created comes first
	@Override
	public int compareTo(Object b) {
		return compareAlert((Alert)b);
	}
	
	/**
	 * Compares this Alert to another by priority and created time.  Higher priority Alerts
	 * (lower priority numbers) are <i>less than</i> lower ones because they will be first in the queue;
	 * for equal priorities, earlier created Alerts are <i>less than</i> later ones.
	 * @param another The other alert to compare
	 * @return negative if this one comes first, 0 if both have the same priority and created time, positive if this one comes later
	 */
	public int compareAlert(Alert another) {
		// Examples: priority 1 against 3 gives -1; equal priorities created at 100 and 200 give
		// -1; equal priority and created give 0.
		int ret = -1;
		
		if (priority >= another.priority) {
			if (priority > another.priority) {
				ret = 1;
			} else if (created >= another.created) {
				ret = created > another.created ? 1 : 0;
			}
		}
		
		return ret;
	}

}
