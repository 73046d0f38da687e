package hu.welroro;

import android.os.Bundle;

/**
 * Implemented by pager fragments so the activity can report results back to them.
 */
public interface CallbackFragment {
    public void callback(int result);

    public void locationCallback(double longitude, double latitude, boolean success);

    public void showAds(Bundle bundle);
}
