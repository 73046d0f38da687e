/*
 * Drives MainActivity under Robolectric through start-up, ad consent, city search, positioning, a
 * failed download, a denied permission and the about and privacy menus. launch builds an activity
 * and drains the main looper so dialogs and posted work appear. dialogs and shows search the view
 * trees of showing dialogs for a text. RecordingPage registers with the activity as a page and
 * records the results and coordinates it is sent. Shared preferences carry over between launches
 * within one test, which the once-only help and consent checks rely on.
 */
package hu.welroro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import hu.welroro.alarm.BackgroundUpdaterServiceReceiver;
import hu.welroro.utils.ArrayAdapterSearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A page as the activity sees it, recording the results and coordinates it is sent. */
    static class RecordingPage implements CallbackFragment {
        /**
         * Each callback result, in the order it arrived.
         */
        final List<Integer> results = new ArrayList<>();
        /**
         * Only x and y are kept; the ineov flag is not recorded.
         */
        final List<double[]> locations = new ArrayList<>();

        public void callback(int result) {
            results.add(result);
        }

        public void locationCallback(double x, double y, boolean ineov) {
            locations.add(new double[]{x, y});
        }

        public void showAds(Bundle bundle) {
        }
    }

    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs tasks still queued on the main looper after setup, so their effects can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static boolean shows(View view, String text) {
        // Matches on contains, so a dialog passes when any text view holds the text as a
        // substring.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The showing dialogs that hold the text. */
    static List<AlertDialog> dialogs(String text) {
        List<AlertDialog> found = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text)) {
                // Each matching dialog is taken to be an appcompat AlertDialog; a dialog of
                // another kind would throw ClassCastException here.
                found.add((AlertDialog) dialog);
            }
        }
        return found;
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void startShowsFivePagesHelpOnceAndSetsUpdateAlarm() {
        MainActivity activity = launch();

        ViewPager pager = activity.findViewById(R.id.pager);
        String[] titles = {"Most", "Részletes", "Előrejelzés", "Még több", "Riasztások"};
        assertEquals(5, pager.getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
        }
        // All five pages exist right after start, not only the visible one.
        assertEquals(5, activity.getSupportFragmentManager().getFragments().size());
        assertEquals(1, dialogs(string(R.string.initialhelp)).size());

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm's PendingIntent must target BackgroundUpdaterServiceReceiver,
        // which hands the work on to its service.
        assertEquals(BackgroundUpdaterServiceReceiver.class.getName(),
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        // A second launch in the same test adds no help dialog, so the count over all showing
        // dialogs stays at one.
        launch();
        assertEquals(1, dialogs(string(R.string.initialhelp)).size());
    }

    @Test
    public void consentIsAskedOnceAndReachesTheAdPages() {
        MainActivity activity = launch();
        List<AlertDialog> consent = dialogs(string(R.string.personalized_ads_not_ok));
        assertEquals(1, consent.size());
        // The negative button declines personalized ads. After that, the ad request must carry npa
        // set to "1".
        consent.get(0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AdRequest request = ((AdView) activity.findViewById(R.id.adView)).getAdRequest();
        assertEquals("1", request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        MainActivity again = launch();
        // The answer is remembered: the second launch asks nothing and still sends npa.
        assertEquals(0, dialogs(string(R.string.personalized_ads_not_ok)).size());
        request = ((AdView) again.findViewById(R.id.adView)).getAdRequest();
        assertEquals("1", request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        shadowOf(again).clickMenuItem(R.id.action_personalized_ads);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The choice dialog preselects position 1, matching the declined state. Clicking position
        // 0 removes the npa extras bundle and stores personalizedAds as true.
        assertEquals(1, choice.getListView().getCheckedItemPosition());
        shadowOf(choice.getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((AdView) again.findViewById(R.id.adView)).getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class));
        assertTrue(again.getSharedPreferences("hu.welroro", 0).getBoolean("personalizedAds", false));
    }

    @Test
    public void searchSuggestsCitiesAndSendsThePickedOneToThePages() throws Exception {
        MainActivity activity = launch();
        RecordingPage page = new RecordingPage();
        // Registering the recording page exposes the coordinates the activity sends when a city is
        // picked.
        activity.registerAsLocationListener(page);
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        MenuItem place = bar.getMenu().findItem(R.id.action_place);
        place.expandActionView();
        ArrayAdapterSearchView search = (ArrayAdapterSearchView) place.getActionView();
        AutoCompleteTextView query = search.findViewById(androidx.appcompat.R.id.search_src_text);

        query.setText("Sze");
        // The adapter filters off the main thread, so this polls for up to about one second until
        // both matches have arrived.
        for (int i = 0; i < 100 && query.getAdapter().getCount() != 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Szeged", query.getAdapter().getItem(0).toString());
        assertEquals("Szekszárd", query.getAdapter().getItem(1).toString());

        // Clicking position 1 picks Szekszárd. The page then receives its EOV x and y, checked to
        // within 1.
        query.getOnItemClickListener().onItemClick(null, null, 1, 1);
        assertEquals("Szekszárd", activity.getSupportActionBar().getTitle());
        double[] sent = page.locations.get(page.locations.size() - 1);
        assertEquals(623645, sent[0], 1);
        assertEquals(111462, sent[1], 1);

        place.expandActionView();
        // Submitting "Sze" selects Szeged, the first match, whose x is 734269.
        search.setQuery("Sze", true);
        assertEquals("Szeged", activity.getSupportActionBar().getTitle());
        assertEquals(734269, page.locations.get(page.locations.size() - 1)[0], 1);
    }

    @Test
    public void positionPicksTheNearestCityAndTheLastCityIsKept() {
        // Szeged is the nearest city to this position.
        AppStart.position(46.25, 20.15);
        MainActivity activity = launch();
        assertEquals("Szeged", activity.getSupportActionBar().getTitle());

        AppStart.position(47.53, 21.62);
        // The GPS menu item reads the last-known position again, which now lies near Debrecen.
        shadowOf(activity).clickMenuItem(R.id.action_gps);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Debrecen", activity.getSupportActionBar().getTitle());

        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        int listening = shadowOf(locations).getLocationUpdateListeners().size();
        // A full create-to-destroy cycle must remove the location listeners it added, leaving the
        // count as it was.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertEquals(listening, shadowOf(locations).getLocationUpdateListeners().size());
        // With no last-known position, the next launch shows the last city chosen.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        assertEquals("Debrecen", launch().getSupportActionBar().getTitle());
    }

    @Test
    public void aFailedForecastDownloadIsReportedAsFailed() throws Exception {
        MainActivity activity = launch();
        RecordingPage page = new RecordingPage();
        // No servers run in this test, so the download fails and the page is sent -1 exactly once.
        activity.requestForecastUpdate(page, true);
        AppStart.runUntilDownloadsEnd();
        assertEquals(List.of(-1), page.results);
    }

    @Test
    public void withoutPermissionTheUserIsAskedToChooseACity() {
        MainActivity activity = launch();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Request code 9 with a denial plays the user refusing. The activity must then show the
        // location dialog and ask for a city in the title.
        activity.onRequestPermissionsResult(9, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, dialogs(string(R.string.location_not_available)).size());
        assertEquals(string(R.string.choosecity), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void aboutAndPrivacyPolicyOpenFromTheMenu() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        // Each dialog is found by a phrase in its text.
        assertEquals(1, dialogs("Magyarországi időjárás").size());
        shadowOf(activity).clickMenuItem(R.id.action_privacy_policy);
        assertEquals(1, dialogs("legközelebbi település kiválasztására").size());
    }
}
