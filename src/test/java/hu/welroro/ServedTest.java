/*
 * Base class for tests that run the app against StubServers, which read their files from a fresh
 * temporary folder. The servers open before each test and close after it. Subclasses write feed
 * files with write, then call startAt or launchAt to place the device, start the activity and wait
 * out its downloads. text and page read the results back.
 */
package hu.welroro;

import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

import stubs.StubServers;

/**
 * A test against the stand-in servers, serving the data it writes. The device's clock shows the
 * real time, as the servers' days do.
 */
public abstract class ServedTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    /**
     * Recreated for each test, on the folder the rule provides.
     */
    protected StubServers servers;

    @Before
    public void serve() throws Exception {
        // Sets the device clock to host time, so dates in the written data match the app's today.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        servers = new StubServers(data.getRoot());
    }

    @After
    public void stop() {
        servers.close();
    }

    protected void write(String name, String content) throws IOException {
        Feeds.write(data.getRoot(), name, content);
    }

    /** Starts the app at the position and lets its downloads end. */
    protected static ActivityController<MainActivity> startAt(double lat, double lon) throws InterruptedException {
        // The position must be set before setup, because the activity reads it while starting.
        AppStart.position(lat, lon);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        AppStart.runUntilDownloadsEnd();
        return app;
    }

    protected static MainActivity launchAt(double lat, double lon) throws InterruptedException {
        return startAt(lat, lon).get();
    }

    protected static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T page(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Returns the first attached fragment of the type, or null when there is none.
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        return null;
    }
}
