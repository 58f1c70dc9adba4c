/*
 * Drives the notice flow. App start and boot schedule one job, the job service and the alarm
 * receiver fetch notices from the harness server and post them, and a notice's tap leads through
 * MainActivity to a search. Whether a notice is posted depends on the local hour, so tests set a
 * default time zone that puts the clock at a chosen hour, and the original zone is restored after
 * each test. The scheduler, notification manager and prefs are shared, so each step's asserts rest
 * on the steps before it.
 */
package com.veldavia.ringtone.remix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.veldavia.ringtone.remix.prefs.AppPrefs;
import com.veldavia.ringtone.remix.service.AlarmNotification;
import com.veldavia.ringtone.remix.service.NotificationJobService;
import com.veldavia.ringtone.remix.service.NotificationService;
import com.veldavia.ringtone.remix.service.ServiceManager;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Captured once when the class loads, before any test changes the default.
     */
    private static final TimeZone zone = TimeZone.getDefault();
    @ClassRule
    public static final AppHarness.Server server = new AppHarness.Server();
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Chooses the time: a zone in which it is now half past the given hour. */
    private static void setHour(int hour) {
        long day = 86400000L;
        // offset is how far the zone must be from UTC for local time to read hour:30. It may be
        // negative because % keeps the sign, and the next line folds it into -12 h to +12 h.
        // Example: hour 9 at 20:00 UTC gives 34200000 - 72000000 = -37800000, which folds to
        // itself (UTC-10:30), and 20:00 minus 10:30 is 9:30.
        long offset = (hour * 3600000L + 1800000L - System.currentTimeMillis() % day) % day;
        TimeZone.setDefault(new SimpleTimeZone((int) ((offset + day + day / 2) % day - day / 2), "test"));
    }

    private JobInfo pendingJob() {
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        // Requiring exactly one pending job also checks that a reschedule left a single job rather
        // than adding a second.
        assertEquals(1, jobs.size());
        return jobs.get(0);
    }

    private Notification awaitNotification(int count) {
        // Waits until exactly count notices are posted and returns the last one. More than count
        // also fails the wait.
        assertTrue(AppHarness.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == count, 10000));
        return shadowOf(notifications).getAllNotifications().get(count - 1);
    }

    private static String title(Notification notification) {
        // String.valueOf turns a missing title into the text null, so a comparison fails with a
        // message instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void scheduledJobPostsNoticeThatOpensMainActivitySearch() {
        AppHarness.startApp(null);
        AppHarness.awaitConfig();
        assertNotNull(notifications.getNotificationChannel("d6ringtoneremix_notify_channel"));
        JobInfo job = pendingJob();
        assertEquals(NotificationJobService.class.getName(), job.getService().getClassName());
        // App start sets the first run 120000 ms (2 minutes) out.
        assertEquals(120000L, job.getMinLatencyMillis());

        setHour(12);
        NotificationJobService service = Robolectric.setupService(NotificationJobService.class);
        // At 12:30 local time the job starts background work and returns true, then marks itself
        // finished once the notice is posted.
        assertTrue(service.onStartJob(null));
        Notification notice = awaitNotification(1);
        assertTrue(AppHarness.waitFor(() -> shadowOf(service).getIsJobFinished(), 5000));
        assertEquals("Ringtone Remix", title(notice));
        assertEquals("New remixes are in, tap to hear them.",
                String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));
        // After a run the job is scheduled again one hour out.
        assertEquals(60 * 60000L, pendingJob().getMinLatencyMillis());

        // The notice's PendingIntent holds a MainActivity intent, and starting MainActivity with
        // it must forward to SearchActivity with the key remix.
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        Intent search = shadowOf(opened).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("remix", search.getStringExtra("onSearchKey"));
        // The posted notice's id is recorded as sent in prefs, and the next run relies on it.
        assertTrue(AppPrefs.getInstance().getStringSetOrEmpty("idSentList").contains("1000"));

        // The sent notice is not posted again; the next one for the country is.
        Robolectric.setupService(NotificationJobService.class).onStartJob(null);
        awaitNotification(2);
        assertTrue(shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> title(n).equals("Top downloads")));

        // Offline no task starts, so the job is over at once.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(Robolectric.setupService(NotificationJobService.class).onStartJob(null));
    }

    @Test
    public void bootSchedulesJobAndAlarmReceiverKeepsTheHourWindow() {
        AppHarness.startApp(null);
        AppHarness.awaitConfig();
        new ServiceManager().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast schedules the job 300000 ms (5 minutes) out.
        assertEquals(300000L, pendingJob().getMinLatencyMillis());

        // Below API 23 the service schedules the alarm instead.
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Reads back the intent the alarm will fire and checks that it targets AlarmNotification;
        // the test then replays it by hand.
        Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(AlarmNotification.class.getName(), fired.getComponent().getClassName());

        // Counts notice requests before firing, so an unchanged count shows the receiver skipped
        // the fetch at 23:30.
        long before = server.count("/notifies");
        setHour(23);
        new AlarmNotification().onReceive(app, fired);
        // A wait whose condition never holds acts as a 1.5 s pause, giving any background fetch
        // time to show before the counts are checked.
        AppHarness.waitFor(() -> false, 1500);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertEquals(before, server.count("/notifies"));

        setHour(9);
        new AlarmNotification().onReceive(app, fired);
        assertEquals("Ringtone Remix", title(awaitNotification(1)));
    }
}
