/*
 * Checks the current weather page: the city's readings from weather.json, the radar map with the
 * place marked, the frame animation and the full-screen viewer. The tests launch at Szeged
 * coordinates, so the Szeged entry of the template is shown, and its temperature slot lets a test
 * change one value and refresh. NATIVE graphics mode renders real bitmaps, which marked needs in
 * order to read pixel colours. Each failure must either keep the earlier values or show a toast.
 * These failures are a missing city, a closed service and a failed radar download.
 */
package hu.welroro.now;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import hu.welroro.AppStart;
import hu.welroro.MainActivity;
import hu.welroro.R;
import hu.welroro.ServedTest;
import hu.welroro.utils.ImageViewerActivity;
import hu.welroro.utils.MyLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NowFragmentTest extends ServedTest {
    /**
     * Only the temperature is left as %s. The other readings are fixed, and the first test checks
     * how they are displayed.
     */
    private static final String SZEGED = "{\"Szeged\":{\"weather\":[{\"id\":500,\"main\":\"Rain\",\"description\":\"eső\",\"icon\":\"10d\"}],"
            + "\"main\":{\"temp\":%s,\"pressure\":1012.4,\"humidity\":60.4,\"temp_min\":20,\"temp_max\":23},\"wind\":{\"speed\":5,\"deg\":100}}}";

    @Before
    public void weather() throws Exception {
        write("weather.json", String.format(SZEGED, "21.46"));
    }

    private static int resource(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Whether the map pixel at the place, a little down the X's stroke, is dark. */
    private static boolean marked(Bitmap map, double[] eov) {
        int[] mark = new MapProcessor().getPixelFromLocation(new MyLocation(eov[0], eov[1], true));
        int pixel = map.getPixel(mark[0] + 5, mark[1] + 5);
        return Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 150;
    }

    @Test
    public void currentWeatherOfTheCityWithRefreshAndErrors() throws Exception {
        MainActivity activity = launchAt(46.25, 20.15);
        // 21.46 is shown with one decimal and rounds up to 21.5.
        assertEquals("21.5°", text(activity, R.id.tempTextView));
        // A wind speed of 5 becomes 18 km/h, five times 3.6, and 100 degrees is shown as K.
        assertEquals("18 km/h K", text(activity, R.id.windTextView));
        assertEquals("60 %", text(activity, R.id.humidityTextView));
        // Humidity 60.4 and pressure 1012.4 are shown as whole numbers.
        assertEquals("1012 mBar", text(activity, R.id.pressureTextView));
        assertEquals(R.drawable.eso4, resource(activity.findViewById(R.id.weatherImageView)));
        // Weather id 500 with icon 10d selects the rain pictogram and the rain window background.
        assertEquals(R.drawable.p_rain, shadowOf(activity.getWindow().getDecorView().getBackground()).getCreatedFromResId());
        assertTrue(text(activity, R.id.LastTimeUpdatedText).startsWith("frissítve: "));

        write("weather.json", String.format(SZEGED, "25"));
        NowFragment now = page(activity, NowFragment.class);
        now.onRefresh();
        AppStart.runUntilDownloadsEnd();
        assertEquals("25.0°", text(activity, R.id.tempTextView));

        // the radar is not fetched again within 14 minutes; a city the service lacks is an error
        write("weather.json", "{}");
        // A weather.json without the city keeps the last reading and the update time text.
        now.onRefresh();
        AppStart.runUntilDownloadsEnd();
        assertEquals("25.0°", text(activity, R.id.tempTextView));
        assertTrue(text(activity, R.id.LastTimeUpdatedText).startsWith("frissítve: "));
        servers.close();
        now.onRefresh();
        AppStart.runUntilDownloadsEnd();
        assertEquals("25.0°", text(activity, R.id.tempTextView));
    }

    @Test
    public void radarIsDrawnMarkedPlayedAndOpenedFullScreen() throws Exception {
        ActivityController<MainActivity> app = startAt(46.25, 20.15);
        MainActivity activity = app.get();
        // The closest city's EOV position is where the mark must be drawn on the map.
        double[] szeged = {activity.getClosestCity().eovx, activity.getClosestCity().eovy};
        Bitmap map = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.cloudMapView)).getDrawable()).getBitmap();
        assertEquals(640, map.getWidth());
        assertTrue(marked(map, szeged));

        ImageView play = activity.findViewById(R.id.playButton);
        play.performClick();
        AppStart.runUntilDownloadsEnd();
        File files = activity.getFilesDir();
        byte[] newest = Files.readAllBytes(new File(files, "cloudmap0.png").toPath());
        // Playing downloads new frames, so the newest file differs from an older one.
        assertFalse(Arrays.equals(newest, Files.readAllBytes(new File(files, "cloudmap2.png").toPath())));
        assertEquals(R.drawable.ic_action_pause, resource(play));
        ViewFlipper flipper = activity.findViewById(R.id.cloudMapViewFlipper);
        int shown = flipper.getDisplayedChild();
        shadowOf(Looper.getMainLooper()).idleFor(800, TimeUnit.MILLISECONDS);
        // After 800 ms the flipper has moved on by one frame, wrapping after four frames.
        assertEquals((shown + 1) % 4, flipper.getDisplayedChild());
        // the animation stops while the app is away and goes on when it is back
        app.pause();
        // The frame is read at the pause, so the check does not depend on where the animation
        // stopped.
        shown = flipper.getDisplayedChild();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(shown, flipper.getDisplayedChild());
        app.resume();
        shadowOf(Looper.getMainLooper()).idleFor(800, TimeUnit.MILLISECONDS);
        assertEquals((shown + 1) % 4, flipper.getDisplayedChild());

        play.performClick();
        assertEquals(R.drawable.ic_action_play, resource(play));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nextButton).getVisibility());
        // Stepping by hand wraps through the four frames until frame 1 is shown. The two idle
        // seconds that follow then prove that no animation is running.
        while (flipper.getDisplayedChild() != 1) {
            activity.findViewById(R.id.nextButton).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(1, flipper.getDisplayedChild());

        activity.findViewById(R.id.fullscreenButton).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.cloudMapView1).performClick();
        // Tapping the frame itself starts the same full-screen intent as the button.
        assertEquals(full.getExtras().toString(), shadowOf(activity).getNextStartedActivity().getExtras().toString());
        assertTrue(full.getStringExtra("uri").endsWith("/cloudmap2.png"));
        assertTrue(full.getStringExtra("uri2").endsWith("/cloudmap1.png"));
        assertTrue(full.getStringExtra("uri4").endsWith("/cloudmap.png"));

        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, full).setup().get();
        ImageView frame = (ImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap first = ((BitmapDrawable) frame.getDrawable()).getBitmap();
        assertTrue(marked(first, szeged));
        // Each tap shows the next frame. After four taps in all the viewer is back at the first,
        // so it cycles through four frames.
        frame.performClick();
        assertNotEquals(first, ((BitmapDrawable) frame.getDrawable()).getBitmap());
        for (int i = 0; i < 3; i++) {
            frame.performClick();
        }
        assertEquals(first, ((BitmapDrawable) frame.getDrawable()).getBitmap());

        servers.close();
        play.performClick();
        AppStart.runUntilDownloadsEnd();
        // With the service closed, playing cannot fetch the frames and reports this in a toast.
        assertEquals(activity.getString(R.string.radar_download_fault), ShadowToast.getTextOfLatestToast());
    }
}
