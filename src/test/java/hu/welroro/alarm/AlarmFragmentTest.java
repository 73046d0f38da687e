/*
 * Checks the alarm page. Alarms are stored in the "alarms" preference as "yyyy.MM.dd County;"
 * entries, rated against the stored 14-day and county forecasts, listed, added through the date
 * and county dialog, and deleted. Forecasts go into shared preferences in the envelope form built
 * by Feeds before the activity starts. runUntilDownloadsEnd then lets the failing downloads end,
 * so the list is rated from what is stored. row renders one adapter row and joins its day, place,
 * icon resource name and message, so each assertion pins both the icon and the text.
 */
package hu.welroro.alarm;

import static hu.welroro.Feeds.county;
import static hu.welroro.Feeds.day;
import static hu.welroro.Feeds.envelope;
import static hu.welroro.Feeds.nolDay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import hu.welroro.AppStart;
import hu.welroro.MainActivity;
import hu.welroro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmFragmentTest {

    /**
     * Runs queued main-looper tasks, so list and dialog changes become visible.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a row shows: day, place, severity icon and message. */
    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Identifies the icon by the resource it was created from, which gives names such as
        // ic_action_error.
        int icon = shadowOf(((ImageView) row.findViewById(R.id.severityImage)).getDrawable()).getCreatedFromResId();
        return ((TextView) row.findViewById(R.id.alarmDay)).getText() + " " + ((TextView) row.findViewById(R.id.alarmPlace)).getText()
                + " " + list.getResources().getResourceEntryName(icon) + " " + ((TextView) row.findViewById(R.id.alarmMessage)).getText();
    }

    private static void addAlarm(MainActivity activity, int offset, String county) {
        activity.findViewById(R.id.alarmButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, offset);
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        String[] counties = activity.getResources().getStringArray(R.array.counties);
        ((Spinner) dialog.findViewById(R.id.spinnerCounty)).setSelection(Arrays.asList(counties).indexOf(county));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void alarmsAreAddedRatedFromTheForecastsAndDeleted() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("hu.welroro", 0);
        // Seeds one alarm two days back and one five days ahead, plus the two forecasts they are
        // rated against.
        prefs.edit()
                .putString("alarms", day(-2, "yyyy.MM.dd") + " Vas;" + day(5, "yyyy.MM.dd") + " Baranya;")
                .putString("14dayforecast", envelope("{\"" + day(5, "yyyy-MM-dd") + "\":{\"temp_min\":\"1\",\"temp_max\":\"6\",\"modality\":\"ziv,e\"},"
                        + "\"" + day(6, "yyyy-MM-dd") + "\":{\"temp_min\":\"1\",\"temp_max\":\"6\",\"modality\":\"gye,nf\"}}"))
                .putString("nol", envelope("{" + county("Pest", nolDay(day(1, "yyyy-MM-dd"), "eső")) + "," + county("Vas", nolDay(day(1, "yyyy-MM-dd"), "gy.hóesés")) + "}"))
                .commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the forecast pages ask for the 14-day forecast, which fails here; the list is then rated
        // from the stored forecasts
        AppStart.runUntilDownloadsEnd();
        ListView list = activity.findViewById(R.id.alarmsListView);
        // Only the Baranya alarm is listed; the past Vas entry is dropped.
        assertEquals(1, list.getAdapter().getCount());
        // Baranya on day 5 is rated from the day-5 entry of the 14-day forecast.
        assertEquals(day(5, "yyyy.MM.dd") + " Baranya ic_action_error Rossz idő várható!", row(list, 0));

        addAlarm(activity, 1, "Budapest");
        addAlarm(activity, 1, "Vas");
        addAlarm(activity, 6, "Tolna");
        addAlarm(activity, 1, "Szabolcs-Szatmár-Bereg");
        // Four added alarms plus Baranya make five. Rows are ordered by date, then by county name
        // within a day.
        assertEquals(5, list.getAdapter().getCount());
        // Budapest is rated from the Pest entry of the county feed, whose rain icon gives the
        // error message.
        assertEquals(day(1, "yyyy.MM.dd") + " Budapest ic_action_error Eső várható!", row(list, 0));
        // A county with no entry in the county feed is rated as good weather.
        assertEquals(day(1, "yyyy.MM.dd") + " Szabolcs-Szatmár-Bereg ic_action_accept Jó idő várható!", row(list, 1));
        assertEquals(day(1, "yyyy.MM.dd") + " Vas ic_action_warning Gyenge hóesés várható!", row(list, 2));
        // Tolna has no county entry, so the day-6 entry of the 14-day forecast rates it as
        // possibly bad.
        assertEquals(day(6, "yyyy.MM.dd") + " Tolna ic_action_warning Rossz idő lehetséges!", row(list, 4));

        // Adding a day and county that already exist shows a toast and leaves the count unchanged.
        addAlarm(activity, 1, "Vas");
        assertEquals(activity.getString(R.string.alarmset_alreadyset_notif), ShadowToast.getTextOfLatestToast());
        assertEquals(5, list.getAdapter().getCount());

        // Deleting row 2, Vas on day 1, first asks for confirmation in a framework AlertDialog.
        list.getAdapter().getView(2, null, list).findViewById(R.id.deleteAlarm).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(4, list.getAdapter().getCount());
        // The stored list is rewritten in date order, without the deleted entry and the past
        // entry.
        assertEquals(day(1, "yyyy.MM.dd") + " Budapest;" + day(1, "yyyy.MM.dd") + " Szabolcs-Szatmár-Bereg;"
                + day(5, "yyyy.MM.dd") + " Baranya;" + day(6, "yyyy.MM.dd") + " Tolna;", prefs.getString("alarms", null));
    }

    @Test
    public void eachSevereDayIconOfTheCountyForecastHasItsMessage() throws Exception {
        // Six counties, each paired with one icon, so row i checks icon i.
        String[] counties = {"Baranya", "Heves", "Pest", "Somogy", "Tolna", "Zala"};
        String[] icons = {"eső", "ónoseső", "zivatar", "havazás", "havaseső", "gy.hóesés"};
        String[] shown = {"ic_action_error Eső", "ic_action_error Ónoseső", "ic_action_error Zivatar",
                "ic_action_error Hóesés", "ic_action_error Havaseső", "ic_action_warning Gyenge hóesés"};
        String alarms = "";
        String[] nol = new String[counties.length];
        for (int i = 0; i < counties.length; i++) {
            alarms += day(1, "yyyy.MM.dd") + " " + counties[i] + ";";
            nol[i] = county(counties[i], nolDay(day(1, "yyyy-MM-dd"), icons[i]));
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("hu.welroro", 0).edit()
                .putString("alarms", alarms).putString("nol", envelope("{" + String.join(",", nol) + "}")).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.runUntilDownloadsEnd();
        ListView list = activity.findViewById(R.id.alarmsListView);
        for (int i = 0; i < counties.length; i++) {
            // Row i is expected to show county i, because the array is already in alphabetical
            // order.
            assertEquals(day(1, "yyyy.MM.dd") + " " + counties[i] + " " + shown[i] + " várható!", row(list, i));
        }
    }

    @Test
    public void helpAndPersonalAlarmLink() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.helpButton).performClick();
        // The help text is read from the dialog's message view.
        TextView help = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(help.getText().toString().startsWith("Add meg a napot"));

        activity.findViewById(R.id.customAlarmButton).performClick();
        // The link button starts an ACTION_VIEW intent for a web address instead of opening a page
        // of the app.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.weather-alerts.example/", browser.getDataString());
    }
}
