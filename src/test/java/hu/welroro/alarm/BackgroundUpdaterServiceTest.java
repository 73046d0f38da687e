/*
 * Drives the background forecast update end to end under Robolectric. A receiver or a boot event
 * schedules the work, runWork calls the service's onHandleWork directly, and
 * AppStart.runUntilDownloadsEnd lets the downloads it started finish before the checks. Shared
 * preferences carry both input and output: "alarms" lists the saved day-and-place alarms and "nol"
 * holds the stored county feed. Results are read back from the shadow notification, job and alarm
 * managers. The first test moves the default time zone, so restoreZone puts the captured zone back
 * after every test.
 */
package hu.welroro.alarm;

import static hu.welroro.Feeds.county;
import static hu.welroro.Feeds.day;
import static hu.welroro.Feeds.envelope;
import static hu.welroro.Feeds.nolDay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import hu.welroro.AppStart;
import hu.welroro.ServedTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class BackgroundUpdaterServiceTest extends ServedTest {
    /**
     * Captured when the test instance is built, before any test changes the default.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("hu.welroro", 0);

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** One pass of the work, as the system runs it. */
    private void runWork() {
        // Builds and creates a new service on each call and runs one pass synchronously on the
        // test thread, so a second call starts from whatever the first left in the preferences.
        Robolectric.buildService(BackgroundUpdaterService.class).create().get().onHandleWork(new Intent(app, BackgroundUpdaterService.class));
    }

    private void runService() throws Exception {
        runWork();
        AppStart.runUntilDownloadsEnd();
    }

    /** The notifications shown, each in a channel that the app has created. */
    private List<String> notifications() {
        List<String> shown = new ArrayList<>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Fails the test if a notification names a channel that was never created.
            assertNotNull(manager.getNotificationChannel(n.getChannelId()));
            shown.add(shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText());
        }
        return shown;
    }

    private String nextAlarmReceiver() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Throws if no alarm is scheduled, so it is only called where the chain should already be
        // armed.
        return shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void updateAlarmFetchesTheCountyForecastNotifiesOnceAndReschedules() throws Exception {
        // an evening of the day, when tomorrow's alarms are told too
        int offset = Math.floorMod(21 - LocalTime.now(ZoneOffset.UTC).getHour(), 24);
        // Etc/GMT names carry the inverted sign, so -offset moves the local clock forward by
        // offset hours and puts it near 21:00. For example, at 10 UTC the offset is 11 and the
        // zone is Etc/GMT-11, which is UTC+11. At 3 UTC the offset is 18, which is above 14, so
        // the zone becomes Etc/GMT+6, which is UTC-6, and this stays within the range the Etc
        // zones cover.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("Etc/GMT%+d", offset > 14 ? 24 - offset : -offset)));
        write("forecast/nol.json", "{" + county("Pest", nolDay("+0", "zivatar"), nolDay("+1", "eső")) + ","
                + county("Vas", nolDay("+0", "napos")) + "}");
        // The alarms are "date place;" pairs: today Budapest, tomorrow Pest, and today Zala. Zala
        // has no county in the feed, so with the county warning the expected total is three
        // notifications.
        prefs.edit().putString("alarms", day(0, "yyyy.MM.dd") + " Budapest;" + day(1, "yyyy.MM.dd") + " Pest;"
                + day(0, "yyyy.MM.dd") + " Zala;").commit();

        Intent work = new Intent(app, BackgroundUpdaterService.class);
        // The receiver hands the work to the JobScheduler instead of running it, as the pending
        // job checked next shows.
        new BackgroundUpdaterServiceReceiver().onReceive(app, BackgroundUpdaterServiceReceiver.getIntent(app, work, 0));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(BackgroundUpdaterService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        runWork();
        assertNotNull("stored before the work ends", prefs.getString("nol", null));
        AppStart.runUntilDownloadsEnd();
        List<String> shown = notifications();
        assertEquals(3, shown.size());
        assertTrue(shown.contains("Ma Pest megyében zivatar várható! / Ellenőrizd a radarképet!"));
        // Budapest takes the Pest county forecast, as the zivatar here shows.
        assertTrue(shown.contains("Mai idő: zivatar / " + day(0, "yyyy.MM.dd") + " Budapest"));
        assertTrue(shown.contains("Holnapi idő: eső / " + day(1, "yyyy.MM.dd") + " Pest"));
        assertEquals(BackgroundUpdaterServiceReceiver.class.getName(), nextAlarmReceiver());

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // With the notifications cleared, a second full pass on the same feed and alarms must not
        // notify again.
        runService();
        assertEquals(0, notifications().size());
    }

    @Test
    public void bootStartsTheChainWhenOnlineAndStaleForecastIsFetchedAgain() throws Exception {
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        // No active network stands for being offline, and booting then must not arm the alarm
        // chain.
        shadowOf(network).setActiveNetworkInfo(null);
        new StartupReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        shadowOf(network).setActiveNetworkInfo(online);
        new StartupReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(BackgroundUpdaterServiceReceiver.class.getName(), nextAlarmReceiver());

        write("forecast/nol.json", "{" + county("Vas", nolDay("+0", "napos")) + "}");
        // A stored feed dated three days back is stale, so the next pass fetches again and the
        // stored copy must then carry today's date.
        prefs.edit().putString("nol", envelope("{" + county("Vas", nolDay(day(-3, "yyyy-MM-dd"), "eső")) + "}")).commit();
        runService();
        assertTrue(prefs.getString("nol", "").contains(day(0, "yyyy-MM-dd")));
    }
}
