// Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services client library), with its
// Builder, ConnectionCallbacks and OnConnectionFailedListener. There is no Play services host app to bind to:
// the stand-in APIs work inside this process (location through the platform LocationManager), so connect()
// succeeds at once wherever the platform location service exists. onConnected is delivered on the main looper
// (at once when connect() is called on the main thread), and not at all if the client is disconnected first.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {

		private final Context context;
		private final List<Api> apis = new ArrayList<Api>();
		private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addApi(Api api) {
			apis.add(api);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			connectionCallbacks.add(listener);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Context context;
	private final List<ConnectionCallbacks> connectionCallbacks;
	private final List<OnConnectionFailedListener> failedListeners;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean connected;
	/** Counts connect/disconnect calls, so a callback posted for an older connection is dropped. */
	private int connection;

	GoogleApiClient(Builder builder) {
		this.context = builder.context.getApplicationContext() != null
				? builder.context.getApplicationContext() : builder.context;
		this.connectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.connectionCallbacks);
		this.failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
	}

	/** The context the stand-in APIs use to reach platform services. */
	public Context getContext() {
		return context;
	}

	/**
	 * Connects at once when the stand-in services are available (see GooglePlayServicesUtil); otherwise the
	 * failure listeners get the availability error.
	 */
	public void connect() {
		final int thisConnection;
		final int availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		synchronized (this) {
			if (connected) {
				return;
			}
			connected = availability == ConnectionResult.SUCCESS;
			thisConnection = ++connection;
		}
		Runnable deliver = new Runnable() {
			@Override
			public void run() {
				synchronized (GoogleApiClient.this) {
					if (connection != thisConnection) {
						return;
					}
				}
				if (availability == ConnectionResult.SUCCESS) {
					for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(connectionCallbacks)) {
						callbacks.onConnected(null);
					}
				} else {
					for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(failedListeners)) {
						listener.onConnectionFailed(new ConnectionResult(availability));
					}
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			deliver.run();
		} else {
			mainHandler.post(deliver);
		}
	}

	public synchronized void disconnect() {
		connected = false;
		connection++;
	}

	public synchronized boolean isConnected() {
		return connected;
	}

	/** The stand-in connects at once, so a client is never left half-way. */
	public boolean isConnecting() {
		return false;
	}
}
