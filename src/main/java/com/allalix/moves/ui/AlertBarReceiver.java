/*
 * Updates the shared AlertManager from broadcasts while the alert bar fragment is resumed. It
 * handles four kinds: wifi state, connectivity, account updates and received campaigns. It reads
 * and writes the fragment's package-private fields directly.
 */
package com.allalix.moves.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.allalix.moves.AccountManager;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.util.DeviceInfo;

import org.json.JSONObject;

/**
 * Receiver for listening to phone changes and campaigns data.
 */
class AlertBarReceiver extends BroadcastReceiver {
	
	final AlertBarFragment fragment;
	
	AlertBarReceiver(AlertBarFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			// the wifi switch only matters when scanning is not always available
			if (Build.VERSION.SDK_INT < 18 || !DeviceInfo.getWifiManager(context).isScanAlwaysAvailable()) {
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
				// Any other state, including the -1 default for a missing extra, changes nothing.
				switch(wifiState) {
				case WifiManager.WIFI_STATE_ENABLED:
				case WifiManager.WIFI_STATE_ENABLING:
					fragment.alertManager.removeAlert(1004, false);
					break;
					
				case WifiManager.WIFI_STATE_DISABLED:
				case WifiManager.WIFI_STATE_DISABLING:
					fragment.alertManager.addAlerts(Alert.wifiOffAlert(context));
				}
			}
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			ConnectivityManager conn = DeviceInfo.getConnectivityManager(context);
			NetworkInfo netInfo = conn.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				fragment.alertManager.removeAlert(1005, false);
			} else {
				fragment.alertManager.addAlerts(Alert.noInternetAlert(context));
			}
		} else if (AccountManager.ACTION_ACCOUNT_UPDATED.equals(action)) {
			// Account alerts are removed only once the account is valid; the update is otherwise
			// ignored.
			if (fragment.userSession.hasValidAccount()) {
				fragment.alertManager.removeAlert(1010, false);
				fragment.alertManager.removeAlert(1011, false);
			}
		} else if (ProfileStore.ACTION_CAMPAIGNS_RECEIVED.equals(action)) {
			// Every stored campaign is added again on each broadcast.
			for (JSONObject campaign : fragment.appSettings.getCampaigns()) {
				fragment.alertManager.addAlerts(Alert.fromJson(context, campaign));
			}
		}
	}
}
