// Stand-in for Google Play services' location request: only the interval is handed on to the GPS provider.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** The GPS provider keeps to the interval, so a faster rate is never delivered. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    /** Every request is served by the GPS provider, the highest accuracy there is. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
