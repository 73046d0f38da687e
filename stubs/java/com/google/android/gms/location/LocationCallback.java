/*
 * Stand-in for Google Play services' location callback (see FusedLocationProviderClient).
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
