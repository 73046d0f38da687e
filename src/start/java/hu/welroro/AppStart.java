/*
 * Runs the main activity once under Robolectric and prints what it shows. start sets the device
 * clock and position, then keeps StubServers open on the data directory while the activity is
 * built and shown. show waits out downloads through runUntilDownloadsEnd, then reads the title,
 * the open dialogs, each pager page's text and the radar view, and finally draws the window into a
 * PNG. position and runUntilDownloadsEnd are public and static, so the tests reuse them to prepare
 * a device and to wait for background work.
 */
package hu.welroro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app with Robolectric as its host, as a phone would: the clock at the real time, the
 * location permission granted and a last-known position (setting "position": "lat,lon", its
 * default in pom.xml), with the stand-in servers of stubs/ serving its data (setting "stubs.data",
 * its default in pom.xml too). It prints what the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Runs the single test through JUnitCore so it can start as a plain program. Failure stack
     * traces are printed, and the exit code is 1 when any test failed.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Sets the device clock to the host's current time, so dates the app computes agree with
        // dates in the served data.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The property must hold "lat,lon". A missing property throws here, before anything
        // starts.
        String[] position = System.getProperty("position").split(",");
        position(Double.parseDouble(position[0]), Double.parseDouble(position[1]));

        // try-with-resources closes the servers once the activity has been shown, so they serve
        // only during start and show.
        try (StubServers servers = new StubServers(new File(System.getProperty("stubs.data")))) {
            show(Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get());
        }
    }

    /**
     * The device as the app finds it: location permission granted and this last-known position.
     */
    public static void position(double lat, double lon) {
        Application app = RuntimeEnvironment.getApplication();
        // Only the coarse location permission is granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    private static void show(MainActivity activity) throws Exception {
        runUntilDownloadsEnd();

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        // Only dialogs that are still showing are printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("Dialog: " + texts(dialog.getWindow().getDecorView()));
            }
        }
        ViewPager pager = activity.findViewById(R.id.pager);
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Pages are matched to adapter positions by class, because the fragment manager's list
            // carries no position. A class used at two positions would print at both.
            for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
                if (page.getClass() == adapter.getItem(i).getClass()) {
                    System.out.println("Page " + adapter.getPageTitle(i) + ": " + texts(page.getView()));
                }
            }
        }

        ImageView radar = activity.findViewById(R.id.cloudMapView);
        System.out.println("Radar frame drawn: " + (radar.getDrawable() != null));

        View window = activity.getWindow().getDecorView();
        // The decor view's laid-out width and height size the screenshot. A zero in either would
        // make createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    /**
     * Runs the main looper, its clock included, until no download is running or waiting; at least
     * five seconds of app time pass, so the now page's delayed fetch runs too.
     */
    public static void runUntilDownloadsEnd() throws InterruptedException {
        // AsyncTask's shared pool is cast to ThreadPoolExecutor so its active count and queue can
        // be read.
        ThreadPoolExecutor downloads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // 600 steps of 100 ms cap the wait at 60 seconds of app time. The loop returns earlier
        // once everything is done.
        for (int step = 0; step < 600; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            boolean running = downloads.getActiveCount() > 0 || !downloads.getQueue().isEmpty();
            // step >= 50 enforces the minimum: 50 steps of 100 ms make five seconds. After that,
            // it needs no running or queued task and an idle main looper.
            if (step >= 50 && !running && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            // A real sleep lets worker threads make progress, since the looper's clock only moves
            // in idleFor. The pause is longer while work is pending.
            Thread.sleep(running ? 20 : 1);
        }
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // An invisible or gone view contributes nothing, and neither do its children.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Each non-empty text is trimmed and prefixed with " | ", collected depth-first in child
        // order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
