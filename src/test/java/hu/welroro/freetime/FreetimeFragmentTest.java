/*
 * Checks the free-time page: the biometeorology text at start, the regional UV table and the water
 * level groups, each filled from a feed the test writes. The rows helper flattens a table into
 * "name: value;" text, so a whole group compares as one string. After the service closes,
 * switching pages or refreshing must keep what was already shown.
 */
package hu.welroro.freetime;

import static hu.welroro.Feeds.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import hu.welroro.AppStart;
import hu.welroro.MainActivity;
import hu.welroro.R;
import hu.welroro.ServedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FreetimeFragmentTest extends ServedTest {

    private static String rows(MainActivity activity, int table) {
        StringBuilder rows = new StringBuilder();
        // The cast below expects every child of the table to be a TableRow.
        ViewGroup group = activity.findViewById(table);
        for (int i = 0; i < group.getChildCount(); i++) {
            TableRow row = (TableRow) group.getChildAt(i);
            // Only the first two cells are read, and any further cell is ignored.
            rows.append(((TextView) row.getChildAt(0)).getText()).append(": ").append(((TextView) row.getChildAt(1)).getText()).append(";");
        }
        return rows.toString();
    }

    private static void click(MainActivity activity, int button) throws InterruptedException {
        activity.findViewById(button).performClick();
        // Waits for the downloads the click starts before the caller asserts.
        AppStart.runUntilDownloadsEnd();
    }

    @Test
    public void bioAtStartCachedForTheDay() throws Exception {
        // The bio feed is a bare JSON string, not an object.
        write("forecast/bio.json", "\"Front nem befolyásolja időjárásunkat.\"");
        MainActivity activity = launchAt(46.25, 20.15);
        assertEquals("kiadva: " + day(0, "yyyy-MM-dd") + "\n\nBiometeorológia\n\nFront nem befolyásolja időjárásunkat.",
                text(activity, R.id.waterText));

        servers.close();
        click(activity, R.id.uvButton);
        click(activity, R.id.bioButton);
        assertTrue(text(activity, R.id.waterText).endsWith("Front nem befolyásolja időjárásunkat."));
    }

    @Test
    public void uvTableAndWaterGroupsKeptWhenTheServiceFails() throws Exception {
        write("forecast/uv.json", "{\"nw\":\"2.1\",\"sw\":\"2.4\",\"mid\":\"2.3\",\"ne\":\"1.9\",\"se\":\"2.6\",\"avg\":\"2.3\",\"max\":\"3\"}");
        // Four groups feed four tables. The air temperature does not appear in the expected rows,
        // and the feed has no group at all for the Dunántúl table, so that table stays empty.
        write("forecast/vp.json", "{\"DUNA\":{\"Budapest\":{\"cm\":\"312\",\"temp_air\":\"9\",\"temp_water\":\"7\"},"
                + "\"Mohács\":{\"cm\":\"405\",\"temp_air\":\"10\",\"temp_water\":\"8\"}},"
                + "\"TISZA\":{\"Szolnok\":{\"cm\":\"null\",\"temp_air\":\"10\",\"temp_water\":\"null\"}},"
                + "\"MAGYAR TAVAK\":{\"Balaton - Siófok\":{\"cm\":\"98\",\"temp_air\":\"9\",\"temp_water\":\"7\"}},"
                + "\"TENGEREK\":{\"Adria - Split\":{\"cm\":\"-\",\"temp_air\":\"14\",\"temp_water\":\"15\"}}}");
        MainActivity activity = launchAt(46.25, 20.15);
        click(activity, R.id.uvButton);
        assertEquals("kiadva: " + day(0, "yyyy-MM-dd"), text(activity, R.id.lastUpdated));
        int[] regions = {R.id.nw, R.id.sw, R.id.mid, R.id.ne, R.id.se, R.id.avg, R.id.max};
        String[] values = {"2.1", "2.4", "2.3", "1.9", "2.6", "2.3", "3"};
        for (int i = 0; i < regions.length; i++) {
            assertEquals(values[i], text(activity, regions[i]));
        }

        click(activity, R.id.waterButton);
        String danube = rows(activity, R.id.danubeTable);
        assertTrue(danube.contains("Budapest: 312 cm, 7 °C;") && danube.contains("Mohács: 405 cm, 8 °C;"));
        // A "null" value shows as "-", and a "-" level passes through unchanged.
        assertEquals("Szolnok: - cm, - °C;", rows(activity, R.id.tiszaTable));
        assertEquals("Balaton - Siófok: 98 cm, 7 °C;", rows(activity, R.id.lakeTable));
        assertEquals("Adria - Split: - cm, 15 °C;", rows(activity, R.id.seaTable));
        assertEquals("", rows(activity, R.id.dunantulTable));

        servers.close();
        page(activity, FreetimeFragment.class).onRefresh();
        AppStart.runUntilDownloadsEnd();
        // The failed refresh on the water page keeps the earlier rows, including the dash
        // placeholders.
        assertEquals("Szolnok: - cm, - °C;", rows(activity, R.id.tiszaTable));
        click(activity, R.id.uvButton);
        // The UV page refreshes against the closed service and keeps its values.
        page(activity, FreetimeFragment.class).onRefresh();
        AppStart.runUntilDownloadsEnd();
        assertEquals("2.6", text(activity, R.id.se));
    }
}
