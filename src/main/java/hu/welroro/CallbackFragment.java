/*
 * Lets a fragment receive a result code, a location, and an ad bundle.
 */
package hu.welroro;

import android.os.Bundle;

public interface CallbackFragment {
    public void callback(int result);

    public void locationCallback(double lat, double lon, boolean ineov);

    public void showAds(Bundle adsBundle);
}
