/*
 * Checks the county page and the country-wide page of the detailed view, launched at Szeged or
 * Budapest coordinates against feeds the test writes. Each test asserts what the text view shows.
 * A copy from the same day must be reused when the service is closed, and a failed refresh must
 * leave the shown text as it was. The country-wide page must also reach both the screen and the
 * "detailedweather" preference without tables or empty paragraphs.
 */
package hu.welroro.detailed;

import static hu.welroro.Feeds.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import hu.welroro.AppStart;
import hu.welroro.MainActivity;
import hu.welroro.R;
import hu.welroro.ServedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CountyFragmentTest extends ServedTest {

    private static String shown(MainActivity activity) {
        // Both pages render into the same weatherTextView, so this reads whichever page is open.
        return ((TextView) activity.findViewById(R.id.weatherTextView)).getText().toString();
    }

    @Test
    public void countyTextOfTheCityCachedForTheDayAndRefreshed() throws Exception {
        write("forecast/megye.json", "{\"Csongrád\":\"Napos idő Szegeden.\",\"Budapest\":\"Felhős idő a fővárosban.\"}");
        // Szeged lies in Csongrád county, so that county's text is expected rather than
        // Budapest's.
        MainActivity activity = launchAt(46.25, 20.15);
        assertEquals("kiadva: " + day(0, "yyyy-MM-dd") + "\n\nAz EWS véleménye Csongrád megye legvalószínűbb időjárásáról.\n\n"
                + "Napos idő Szegeden.", shown(activity));

        // today's copy is shown again without the service, and a failed refresh keeps it
        servers.close();
        // Switching away and back while the service is closed must still show the text from the
        // same day.
        activity.findViewById(R.id.detailedButton).performClick();
        activity.findViewById(R.id.countyButton).performClick();
        AppStart.runUntilDownloadsEnd();
        assertTrue(shown(activity).endsWith("Napos idő Szegeden."));
        page(activity, CountyFragment.class).onRefresh();
        AppStart.runUntilDownloadsEnd();
        assertTrue(shown(activity).endsWith("Napos idő Szegeden."));

        // Once the service is back with a changed feed, a refresh replaces the cached text.
        serve();
        write("forecast/megye.json", "{\"Csongrád\":\"Eső Szegeden.\"}");
        page(activity, CountyFragment.class).onRefresh();
        AppStart.runUntilDownloadsEnd();
        assertTrue(shown(activity).endsWith("Eső Szegeden."));
    }

    @Test
    public void budapestHasItsOwnHeading() throws Exception {
        write("forecast/megye.json", "{\"Budapest\":\"Felhős idő a fővárosban.\"}");
        MainActivity activity = launchAt(47.4979, 19.0402);
        assertTrue(shown(activity).endsWith("Az EWS véleménye Budapest legvalószínűbb időjárásáról.\n\nFelhős idő a fővárosban."));
    }

    @Test
    public void countryWidePageIsReducedToBasicHtml() throws Exception {
        File page = new File(data.newFolder("forecast"), "1orszagos.htm");
        // ISO-8859-1 lacks two of the letters the text needs, so they are written as numeric
        // character references and expected back as plain letters.
        Files.write(page.toPath(), ("<html><body><p><b>Ma</b>: túlnyomóan napos, száraz id&#337;.</p><p> &nbsp; </p>"
                + "<table><tr><td>Szeged</td><td>14 °C</td></tr></table><p><i>Hétvégén h&#369;vösebb.</i></p></body></html>")
                .getBytes(StandardCharsets.ISO_8859_1));
        MainActivity activity = launchAt(46.25, 20.15);
        activity.findViewById(R.id.detailedButton).performClick();
        AppStart.runUntilDownloadsEnd();
        String text = shown(activity);
        assertTrue(text.startsWith("Ma: túlnyomóan napos, száraz idő.\n\nGrafikon megtekintése"));
        assertTrue(text.trim().endsWith("Hétvégén hűvösebb."));
        // The table is dropped, so the city in its cell never reaches the screen.
        assertFalse(text.contains("Szeged"));
        String stored = activity.getSharedPreferences("hu.welroro", 0).getString("detailedweather", "");
        assertFalse(stored.contains("<table"));
        // Paragraphs that hold only spaces or &nbsp; are removed from the stored copy as well.
        assertFalse(stored.matches("(?s).*<p>(&nbsp;|\\s)*</p>.*"));

        // a page the service lacks leaves the text as it was
        page.delete();
        page(activity, CountyFragment.class).onRefresh();
        AppStart.runUntilDownloadsEnd();
        assertEquals(text, shown(activity));
    }
}
