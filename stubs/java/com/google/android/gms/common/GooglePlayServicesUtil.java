/*
 * Stand-in for Google Play services' availability check. The Play services app is not on this
 * machine; the stand-ins in stubs/ are what serves its parts, so they are reported available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
