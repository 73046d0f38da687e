/*
 * Drives CountyChooserDialog under Robolectric, opened for an app-widget id by open. One test
 * seeds a cached forecast feed, types a city prefix, waits for the single suggestion, presses OK
 * and checks the stored county and city, the activity result and the redrawn widget; the other
 * presses OK with no city and expects a toast while the dialog stays open.
 */
package hu.welroro.widget;

import static hu.welroro.Feeds.county;
import static hu.welroro.Feeds.day;
import static hu.welroro.Feeds.envelope;
import static hu.welroro.Feeds.nolDay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import hu.welroro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CountyChooserDialogTest {

    /**
     * The widget id travels as the standard app-widget extra; setup takes the activity through
     * create, start, resume and visible.
     */
    private static CountyChooserDialog open(int widgetId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CountyChooserDialog.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(CountyChooserDialog.class, intent).setup().get();
    }

    @Test
    public void typedCityIsStoredForTheWidgetAndDrawn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("hu.welroro", 0);
        // The cached nol feed, in the server's envelope, holds Baranya alone with today's date,
        // and Baranya is the county expected to be stored.
        prefs.edit().putString("nol", envelope("{" + county("Baranya", nolDay(day(0, "yyyy-MM-dd"), "napos")) + "}")).commit();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(ThreeDayWidgetProvider.class, R.layout.widget_3days);

        CountyChooserDialog dialog = open(id);
        AutoCompleteTextView city = dialog.findViewById(R.id.autoCompleteView);
        city.setText("Pé");
        // Suggestions are filtered on a worker thread, so this polls up to 100 times, 10 ms apart,
        // idling the main looper until exactly one match, Pécs, is listed.
        for (int i = 0; i < 100 && city.getAdapter().getCount() != 1; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        dialog.findViewById(R.id.okButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // County and city are stored under keys ending in the widget id.
        assertEquals("Baranya", prefs.getString("widget" + id, null));
        assertEquals("Pécs", prefs.getString("widget_city" + id, null));
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertTrue(dialog.isFinishing());
        assertEquals("Pécs", ((TextView) widgets.getViewFor(id).findViewById(R.id.countyText)).getText().toString());
    }

    @Test
    public void okWithoutCityAsksForOne() {
        CountyChooserDialog dialog = open(3);
        dialog.findViewById(R.id.okButton).performClick();
        assertEquals(dialog.getString(R.string.choosecity), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isFinishing());
    }
}
