// Stand-in for com.google.android.gms.location.FusedLocationProviderApi (Google Play services client library,
// play-services-location), reached as LocationServices.FusedLocationApi. There is no fused provider without the
// Play services host app, so requests hand on to the platform android.location.LocationManager: the priority
// picks the provider (high accuracy -> GPS, balanced / low power -> network, no power -> passive; a provider the
// device lacks falls back to the next one), the interval is the minimum time and the smallest displacement the
// minimum distance. Locations reach the PendingIntent with the platform extra LocationManager.KEY_LOCATION_CHANGED.
// An expiration duration is kept by removing the updates when it runs out.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** Pending expirations, by the PendingIntent whose updates they end. */
	private final Map<PendingIntent, Runnable> expirations = new HashMap<PendingIntent, Runnable>();

	FusedLocationProviderApi() {
	}

	/**
	 * Replaces any earlier request for the same PendingIntent. Needs location permission (SecurityException
	 * otherwise) and a connected client (IllegalStateException otherwise), as the real API does.
	 */
	public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
			final PendingIntent callbackIntent) {
		final LocationManager locationManager = locationManager(client);
		cancelExpiration(callbackIntent);
		locationManager.removeUpdates(callbackIntent);

		long remaining = request.getExpirationTime() == Long.MAX_VALUE
				? Long.MAX_VALUE : request.getExpirationTime() - SystemClock.elapsedRealtime();
		if (remaining <= 0) {
			// An already expired request delivers nothing.
			return new PendingResult<Status>(new Status(Status.SUCCESS));
		}
		locationManager.requestLocationUpdates(providerFor(locationManager, request.getPriority()),
				request.getInterval(), request.getSmallestDisplacement(), callbackIntent);

		if (remaining != Long.MAX_VALUE) {
			Runnable expiration = new Runnable() {
				@Override
				public void run() {
					synchronized (expirations) {
						if (expirations.get(callbackIntent) != this) {
							return;
						}
						expirations.remove(callbackIntent);
					}
					locationManager.removeUpdates(callbackIntent);
				}
			};
			synchronized (expirations) {
				expirations.put(callbackIntent, expiration);
			}
			mainHandler.postDelayed(expiration, remaining);
		}
		return new PendingResult<Status>(new Status(Status.SUCCESS));
	}

	public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
		LocationManager locationManager = locationManager(client);
		cancelExpiration(callbackIntent);
		locationManager.removeUpdates(callbackIntent);
		return new PendingResult<Status>(new Status(Status.SUCCESS));
	}

	private void cancelExpiration(PendingIntent callbackIntent) {
		Runnable expiration;
		synchronized (expirations) {
			expiration = expirations.remove(callbackIntent);
		}
		if (expiration != null) {
			mainHandler.removeCallbacks(expiration);
		}
	}

	private static LocationManager locationManager(GoogleApiClient client) {
		if (!client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The platform provider that serves a fused priority, falling back to a coarser one the device has. */
	static String providerFor(LocationManager locationManager, int priority) {
		String[] candidates;
		switch (priority) {
		case LocationRequest.PRIORITY_HIGH_ACCURACY:
			candidates = new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };
			break;
		case LocationRequest.PRIORITY_NO_POWER:
			candidates = new String[] { LocationManager.PASSIVE_PROVIDER };
			break;
		default:
			candidates = new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };
			break;
		}
		List<String> present = locationManager.getAllProviders();
		for (String candidate : candidates) {
			if (present.contains(candidate)) {
				return candidate;
			}
		}
		return LocationManager.PASSIVE_PROVIDER;
	}
}
