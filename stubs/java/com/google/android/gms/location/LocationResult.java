/*
 * Stand-in for Google Play services' location result (see FusedLocationProviderClient).
 */
package com.google.android.gms.location;

public final class LocationResult {
    LocationResult() {
    }
}
