/*
 * Stand-in for Google Play services' location request (see FusedLocationProviderClient).
 */
package com.google.android.gms.location;

public class LocationRequest {
    /**
     * The real class exposes these through getPriority() and getIntervalMillis(); here they are
     * only package fields.
     */
    final int priority;
    final long intervalMillis;

    private LocationRequest(int priority, long intervalMillis) {
        this.priority = priority;
        this.intervalMillis = intervalMillis;
    }

    public static class Builder {
        private final int priority;
        private final long intervalMillis;

        public Builder(int priority, long intervalMillis) {
            this.priority = priority;
            this.intervalMillis = intervalMillis;
        }

        public LocationRequest build() {
            return new LocationRequest(priority, intervalMillis);
        }
    }
}
