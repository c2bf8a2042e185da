/*
 * Handles connectivity broadcasts in two steps. While a network is up, it starts SyncService if
 * closed collections are pending and starts queued network operations if any exist. Then,
 * connected or not, it records the current connection type as a connectivity event. The last
 * recorded label and detail are kept in CollectorPreferences, and recordConnectivity compares
 * against them so repeated broadcasts for the same network yield one event.
 */
package com.allalix.moves.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.allalix.moves.AppConfig;
import com.allalix.moves.CollectorScheduler;
import com.allalix.moves.DeepLinks;
import com.allalix.moves.collector.service.CollectorPreferences;
import com.allalix.moves.collector.service.SyncService;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.MovesContract.Event;
import com.allalix.moves.service.NetworkOperationsService;
import com.allalix.moves.util.BaseOperation;
import com.allalix.moves.util.StringUtils;

public class ConnectivityChangedReceiver extends BroadcastReceiver {


	private static final boolean debugEnabled = DeepLinks.debugMode;
	private static final String tag = Logger.tagFor(ConnectivityChangedReceiver.class);


	@Override
	public void onReceive(Context context, Intent intent) {

		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = connManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so the null check must come
		// before isConnected.
		boolean connected = active != null && active.isConnected();

		if (debugEnabled) {
			NetworkInfo.DetailedState detailed = (active != null) ? active.getDetailedState() : NetworkInfo.DetailedState.DISCONNECTED;
			Logger.logDebug(tag, "connectivity changed: " + active + ", detailed state: " + detailed);
		}

		// submit closed collections and queued operations kept locally
		if (connected) {
			if (SyncService.countPendingCollections(context) > 0) {
				if (debugEnabled) Logger.logDebug(tag, "Closed collections count > 0, starting sync");
				context.startService(new Intent(context, SyncService.class));
			}
			else if (debugEnabled) {
				Logger.logDebug(tag, "No closed collections");
			}

			if (NetworkOperationsService.countPendingOperations(context) > 0) {
				if (debugEnabled) Logger.logDebug(tag, "Network operations count > 0, starting queued");
				BaseOperation.startQueued(context);
			}
			else if (debugEnabled) {
				Logger.logDebug(tag, "No network operations");
			}
		}

		// Called outside the connected branch so that losing the network is recorded too, with the
		// label none.
		recordConnectivity(context, active);
	}


	private void recordConnectivity(Context context, NetworkInfo active) {

		// Only settled states are recorded: no network, connected, or DISCONNECTED. States such as
		// CONNECTING or DISCONNECTING return here and leave the stored values unchanged.
		boolean changed = active == null || active.isConnected() || active.getState() == NetworkInfo.State.DISCONNECTED;
		if (!changed) {
			// indeterminate state, don't record an event
			return;
		}

		String label = null;
		String detail = null;

		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		if (active != null && active.isConnected()) {
			switch (active.getType()) {
				case ConnectivityManager.TYPE_WIFI:
					label = "wifi";

					String name = active.getExtraInfo();

					if (name != null) {
						try {
							// The network name is stored as a SHA-1 hex digest. If hashing throws,
							// detail stays null and the event carries only the label.
							detail = StringUtils.sha1Hex(name);
						}
						catch (Exception e) {
							Logger.logError(tag, "Cannot create wifi fingerprint", e);
						}

						// Debug builds put the readable name in front of the digest.
						if (AppConfig.DEFAULT.isDebugBuild()) {
							detail = name + " " + detail;
						}
					}
					break;

				case ConnectivityManager.TYPE_BLUETOOTH:
					label = "bluetooth";
					break;

				case ConnectivityManager.TYPE_ETHERNET:
					label = "ethernet";
					break;

				case ConnectivityManager.TYPE_MOBILE:
					label = "wwan";

					try {
						// A failure to read the operator name is logged and leaves detail null;
						// the event is still recorded.
						detail = tm.getNetworkOperatorName();
						if (debugEnabled) Logger.logDebug(tag, "Operator name " + detail);
					}
					catch (Exception e) {
						Logger.logError(tag, "Cannot get operator name", e);
					}
					break;

				case ConnectivityManager.TYPE_WIMAX:
					label = "wimax";
					break;

				default:
					label = "unknown";
			}
		}
		else {
			label = "none";
		}

		// check against latest recorded connectivity
		CollectorPreferences prefs = CollectorPreferences.getInstance(context);
		// A null detail on either side counts as a match, so only the label decides. For example,
		// last wifi/abc then wifi/null is skipped, wifi/abc then wifi/def is recorded, and
		// repeated none/null is recorded once.
		String lastLabel = prefs.getLastLabel();
		String lastDetail = prefs.getLastDetail();

		// indeterminate: either or both values are missing
		boolean detailOk = (lastDetail == null || detail == null);

		// detail can be ignored if not known before or current
		if (lastLabel != null && lastLabel.equals(label) && (detailOk || lastDetail.equals(detail))) {
			if (debugEnabled) Logger.logDebug(tag, "connectivity not changed, not logging");
		}
		else {
			if (debugEnabled) Logger.logDebug(tag, "connectivity changed: " + label + " " + detail);
			CollectorScheduler.recordEvents(context, Event.connectivity(label, detail, null));
			// Label and detail are stored only after the event is recorded, so the next broadcast
			// compares against what was logged.
			prefs.setLastLabel(label, detail);
		}
	}
	
}
