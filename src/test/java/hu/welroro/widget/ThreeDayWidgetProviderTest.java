package hu.welroro.widget;

import static hu.welroro.Feeds.county;
import static hu.welroro.Feeds.nolDay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hu.welroro.AppStart;
import hu.welroro.R;
import hu.welroro.ServedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ThreeDayWidgetProviderTest extends ServedTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("hu.welroro", 0);
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final ShadowAppWidgetManager widgets = shadowOf(manager);

    private String text(int id, int view) {
        return ((TextView) widgets.getViewFor(id).findViewById(view)).getText().toString();
    }

    private int picture(int id, int view) {
        return shadowOf(((ImageView) widgets.getViewFor(id).findViewById(view)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Delivers the intent straight to a fresh provider, then blocks until the downloads it starts
     * have ended.
     */
    private void broadcast(Intent intent) throws InterruptedException {
        new ThreeDayWidgetProvider().onReceive(app, intent);
        AppStart.runUntilDownloadsEnd();
    }

    @Test
    public void threeDaysOfTheCountyWithTheCitysWeather() throws Exception {
        // Csongrád's days are written as +2, +0, +1; the forecast stub turns them into dates, and
        // the widget must show them in date order: eső, napos, havazás.
        write("forecast/nol.json", "{" + county("Csongrád", nolDay("+2", "havazás"), nolDay("+0", "eső"), nolDay("+1", "napos")) + ","
                + county("Pest", nolDay("+0", "zivatar")) + "}");
        // Szeged at 4.6 degrees with icon 01n, so the current reading is expected as 5° and the
        // background as the night-clear picture.
        write("weather.json", "{\"Szeged\":{\"weather\":[{\"id\":800,\"main\":\"Clear\",\"description\":\"derült\",\"icon\":\"01n\"}],"
                + "\"main\":{\"temp\":4.6,\"pressure\":1020,\"humidity\":70},\"wind\":{\"speed\":2,\"deg\":10}}}");
        // Settings for id 1 are stored first, since the first widget created gets id 1, as
        // asserted below.
        prefs.edit().putString("widget1", "Csongrád").putString("widget_city1", "Szeged").commit();
        int id = widgets.createWidget(ThreeDayWidgetProvider.class, R.layout.widget_3days);
        assertEquals(1, id);
        AppStart.runUntilDownloadsEnd();

        String[] icons = {"eső", "napos", "havazás"};
        int[] days = {R.id.dayText1, R.id.dayText2, R.id.dayText3};
        int[] pictograms = {R.id.pictogram1, R.id.pictogram2, R.id.pictogram3};
        Calendar day = Calendar.getInstance();
        for (int i = 0; i < 3; i++) {
            assertEquals(new SimpleDateFormat("EEEE", new Locale("hu")).format(day.getTime()), text(id, days[i]));
            assertEquals(hu.welroro.utils.WeatherImageUtils.chooseBitmapForCondition(icons[i]), picture(id, pictograms[i]));
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        // Temperatures and wind come from what Feeds.nolDay adds, as only a date and an icon are
        // given here.
        assertEquals("11° / 3°", text(id, R.id.degreesText1));
        assertEquals("NY 15 km/h", text(id, R.id.windText2));
        assertEquals("Szeged", text(id, R.id.countyText));
        assertEquals("5°", text(id, R.id.now));
        assertEquals(R.drawable.p_nightclear, picture(id, R.id.bg_image));

        // A minimum height of 130 dp plus a connectivity broadcast redraws with 48 dp pictograms;
        // the pixel height is divided by density to compare.
        Bundle tall = new Bundle();
        tall.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 130);
        manager.updateAppWidgetOptions(id, tall);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(48, widgets.getViewFor(id).findViewById(R.id.pictogram1).getLayoutParams().height / (int) app.getResources().getDisplayMetrics().density);
        assertEquals("Szeged", text(id, R.id.countyText));

        new ThreeDayWidgetProvider().onDeleted(app, new int[]{id});
        assertNull(prefs.getString("widget1", null));
    }

    @Test
    public void resizeBroadcastPicksTheTallerLayoutAndAFailedFetchLeavesTheWidget() throws Exception {
        // No widget_city1 is stored, so after the fetch the county text shows Szombathely for Vas.
        prefs.edit().putString("widget1", "Vas").commit();
        // With the servers closed the fetch fails: nothing is cached and the day fields stay
        // empty.
        servers.close();
        int id = widgets.createWidget(ThreeDayWidgetProvider.class, R.layout.widget_3days);
        AppStart.runUntilDownloadsEnd();
        assertNull(prefs.getString("nol", null));
        assertEquals("", text(id, R.id.degreesText1));

        serve();
        write("forecast/nol.json", "{" + county("Vas", nolDay("+0", "borús")) + "}");
        // A vendor resize action naming the widget and a 4 by 2 cell span also gets the 48 dp
        // pictograms.
        broadcast(new Intent("com.sec.android.widgetapp.APPWIDGET_RESIZE")
                .putExtra("widgetId", id).putExtra("widgetspanx", 4).putExtra("widgetspany", 2));
        View view = widgets.getViewFor(id);
        assertEquals(48, view.findViewById(R.id.pictogram1).getLayoutParams().height / (int) app.getResources().getDisplayMetrics().density);
        assertEquals("Szombathely", text(id, R.id.countyText));
        assertEquals("11° / 3°", text(id, R.id.degreesText1));
    }
}
