/*
 * Checks the day list of the multi-day forecast, fed by a 14nap.json whose entries are keyed by
 * day offset and arrive out of order. The rows start at today and keep date order. Each row
 * carries Hungarian day and date names, a coloured max and min temperature, and up to two
 * pictograms taken from the comma-separated modality codes. A second activity opened while the
 * service is closed must still list the cached rows of the day. A later refresh with the service
 * back replaces them.
 */
package hu.welroro.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hu.welroro.AppStart;
import hu.welroro.Feeds;
import hu.welroro.MainActivity;
import hu.welroro.R;
import hu.welroro.ServedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ForecastFragmentTest extends ServedTest {

    private static String day(String offset, String min, String max, String modality) {
        // Builds one "offset":{temp_min,temp_max,modality} entry, with the values kept as strings
        // in the same way the feed sends them.
        return "\"" + offset + "\":{\"temp_min\":\"" + min + "\",\"temp_max\":\"" + max + "\",\"modality\":\"" + modality + "\"}";
    }

    private static ListView list(MainActivity activity) {
        return page(activity, ForecastFragment.class).getListView();
    }

    private static View row(ListView list, int position) {
        // Passes a null convertView, so the adapter builds a new view each time and any position
        // can be checked, whether or not it is on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int picture(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void daysFromTodaySortedWithColoursAndPictogramsCachedForTheDay() throws Exception {
        write("forecast/14nap.json", "{" + day("+2", "1", "6", "h") + "," + day("-1", "0", "3", "n") + ","
                + day("+0", "3", "8", "nkf,e") + "," + day("+1", "-2", "4", "nf,gyh,ziv") + "}");
        MainActivity activity = launchAt(46.25, 20.15);
        ListView list = list(activity);
        // The -1 entry lies in the past and is dropped, which leaves offsets 0, 1 and 2 in that
        // order.
        assertEquals(3, list.getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(Feeds.day(i, "EEEE", new Locale("hu")), text(row(list, i), R.id.dayView));
            assertEquals(Feeds.day(i, "MMM d", new Locale("hu")), text(row(list, i), R.id.dateView));
        }
        View first = row(list, 0);
        assertEquals("8° / 3°", text(first, R.id.degreeView));
        // The span range 0 to 7 covers all of "8° / 3°". The max comes first in red and the min
        // second in blue.
        ForegroundColorSpan[] colours = ((Spanned) ((TextView) first.findViewById(R.id.degreeView)).getText()).getSpans(0, 7, ForegroundColorSpan.class);
        assertEquals(Color.RED, colours[0].getForegroundColor());
        assertEquals(Color.BLUE, colours[1].getForegroundColor());
        assertEquals(R.drawable.nkf, picture(first, R.id.pictogram1));
        assertEquals(R.drawable.eso4, picture(first, R.id.pictogram2));
        assertEquals(R.drawable.gyh, picture(row(list, 1), R.id.pictogram2));
        // Modality h has a single code, so the second pictogram stays empty.
        assertNull(((ImageView) row(list, 2).findViewById(R.id.pictogram2)).getDrawable());

        servers.close();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.runUntilDownloadsEnd();
        // The service is closed, so these three rows can only come from the cached copy.
        assertEquals(3, list(again).getCount());
        page(again, ForecastFragment.class).onRefresh();
        AppStart.runUntilDownloadsEnd();
        assertEquals(3, list(again).getCount());

        serve();
        write("forecast/14nap.json", "{" + day("+0", "3", "8", "n") + "}");
        page(again, ForecastFragment.class).onRefresh();
        AppStart.runUntilDownloadsEnd();
        assertEquals(1, list(again).getCount());
    }
}
