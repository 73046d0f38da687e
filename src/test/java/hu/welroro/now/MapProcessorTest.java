/*
 * Checks the colour lookups on the map images and the coordinate conversion from GPS to EOV and
 * then to map pixels. Temperature needs an exact colour match, and wind maps colours to named
 * ranges with their km/h. Rain accepts nearby colours and returns the first entry that matches.
 * Unknown colours give null. The boolean argument of the temperature and wind lookups adds the
 * unit or the name, and false gives the bare number.
 */
package hu.welroro.now;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import hu.welroro.MainActivity;
import hu.welroro.utils.MyLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapProcessorTest {
    private final MapProcessor map = new MapProcessor();

    @Before
    public void start() {
        // the colour tables are read when the app starts
        Robolectric.buildActivity(MainActivity.class).create();
    }

    @Test
    public void temperatureNeedsAnExactColour() {
        assertEquals("20°C", map.tempFromColor(255, 170, 170, true));
        assertEquals("20", map.tempFromColor(255, 170, 170, false));
        // A step of one in blue already misses.
        assertNull(map.tempFromColor(255, 170, 171, true));
    }

    @Test
    public void windIsNamedByBeaufortRange() {
        assertEquals("Szélcsend (0 km/h)", map.windFromColor(255, 255, 255, true));
        assertEquals("Igen erős szél (61 km/h)", map.windFromColor(255, 170, 0, true));
        assertEquals("Orkánszerű vihar (118 km/h)", map.windFromColor(120, 0, 140, true));
        assertEquals("Orkán (130 km/h)", map.windFromColor(60, 0, 100, true));
        assertEquals("61", map.windFromColor(255, 170, 0, false));
        assertNull(map.windFromColor(1, 2, 3, true));
    }

    @Test
    public void rainAcceptsNearColoursFirstEntryFirst() {
        assertEquals("5", map.rainFromColor(255, 235, 0));
        // Each channel is 25 to 30 away from (255, 235, 0) and still matches.
        assertEquals("5", map.rainFromColor(230, 210, 30));
        assertEquals("0.1", map.rainFromColor(125, 200, 255));
        assertNull(map.rainFromColor(0, 0, 0));
    }

    @Test
    public void gpsGoesToEovAndToMapPixels() {
        double[] budapest = map.gpsToEov(47.4979, 19.0402);
        assertEquals(649369, budapest[0], 1);
        assertEquals(239299, budapest[1], 1);
        // MyLocation with true takes the EOV values as given, while false converts latitude and
        // longitude first, so both must land on the same pixel.
        assertArrayEquals(new int[]{621, 138}, map.getPixelFromLocation(new MyLocation(937052, 298671, true)));
        assertArrayEquals(map.getPixelFromLocation(new MyLocation(budapest[0], budapest[1], true)),
                map.getPixelFromLocation(new MyLocation(47.4979, 19.0402, false)));
    }
}
