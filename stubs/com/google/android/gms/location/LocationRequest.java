// Stand-in for com.google.android.gms.location.LocationRequest (Google Play services client library,
// play-services-location): the parameters of a fused location request. FusedLocationProviderApi hands them on
// to the platform LocationManager (priority -> provider, interval -> minTime, displacement -> minDistance).
package com.google.android.gms.location;

import android.os.SystemClock;

public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
	public static final int PRIORITY_LOW_POWER = 104;
	public static final int PRIORITY_NO_POWER = 105;

	private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
	private long interval = 3600000L;
	private long fastestInterval = 600000L;
	private boolean explicitFastestInterval;
	private float smallestDisplacement;
	/** elapsedRealtime at which the request ends; Long.MAX_VALUE for none. */
	private long expireAt = Long.MAX_VALUE;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		switch (priority) {
		case PRIORITY_HIGH_ACCURACY:
		case PRIORITY_BALANCED_POWER_ACCURACY:
		case PRIORITY_LOW_POWER:
		case PRIORITY_NO_POWER:
			this.priority = priority;
			return this;
		default:
			throw new IllegalArgumentException("invalid quality: " + priority);
		}
	}

	/** Also lowers the fastest interval to it while none was set, as the real class does (interval / 6). */
	public LocationRequest setInterval(long millis) {
		if (millis < 0) {
			throw new IllegalArgumentException("invalid interval: " + millis);
		}
		this.interval = millis;
		if (!explicitFastestInterval) {
			this.fastestInterval = (long) (millis / 6.0);
		}
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		if (millis < 0) {
			throw new IllegalArgumentException("invalid interval: " + millis);
		}
		this.explicitFastestInterval = true;
		this.fastestInterval = millis;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		if (meters < 0) {
			throw new IllegalArgumentException("invalid displacement: " + meters);
		}
		this.smallestDisplacement = meters;
		return this;
	}

	/** The request ends this many milliseconds from now. */
	public LocationRequest setExpirationDuration(long millis) {
		long now = SystemClock.elapsedRealtime();
		this.expireAt = millis > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + millis;
		if (this.expireAt < 0) {
			this.expireAt = 0;
		}
		return this;
	}

	public int getPriority() {
		return priority;
	}

	public long getInterval() {
		return interval;
	}

	public float getSmallestDisplacement() {
		return smallestDisplacement;
	}

	public long getExpirationTime() {
		return expireAt;
	}

	@Override
	public String toString() {
		return "Request[priority " + priority + " requested=" + interval + "ms fastest=" + fastestInterval + "ms"
				+ (expireAt != Long.MAX_VALUE ? " expireIn=" + (expireAt - SystemClock.elapsedRealtime()) + "ms" : "")
				+ (smallestDisplacement != 0 ? " smallestDisplacement=" + smallestDisplacement + "m" : "") + "]";
	}
}
