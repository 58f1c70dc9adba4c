/*
 * Crashes the started app through its default uncaught-exception handler and checks what that
 * handler leaves behind. It should leave an exit with status 2 and an alarm that relaunches
 * StartAcitivity with a restart extra. That relaunch should show a toast without fetching Remote
 * Config. A temporary SecurityManager records the exit status and throws instead of exiting, so
 * the assertions can run afterwards.
 */
package com.veldavia.ringtone.remix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class CrashRestartTest {
    @Test
    @SuppressWarnings("removal")
    public void uncaughtExceptionRestartsStartActivityWithToastAndNoRemoteConfigFetch() throws Exception {
        // The handler is read only after startApp, so it is whatever the app has installed by
        // then.
        AppHarness.startApp(null);
        // Holds the status passed to System.exit; it stays -1 if the handler never exits, which
        // fails the assertion below.
        int[] exitStatus = {-1};
        // The handler ends the process; the host's JVM must outlive it.
        System.setSecurityManager(new SecurityManager() {
            // Allowing every other permission keeps the rest of the run working while this manager
            // is installed.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        // Taken before the crash so the alarm's trigger time can be bounded from below.
        long crashed = System.currentTimeMillis();
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (SecurityException exited) {
            // System.exit(2)
        } finally {
            // Removed in finally, so later code can exit normally even if the handler throws
            // something else.
            System.setSecurityManager(null);
        }
        assertEquals(2, exitStatus[0]);

        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The restart is due within 800 ms after the crash.
        assertTrue(alarm.triggerAtTime >= crashed && alarm.triggerAtTime <= System.currentTimeMillis() + 800);
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(StartAcitivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("true", restart.getStringExtra("restart"));

        // The restart comes up in a new process, where Remote Config has not fetched yet.
        Field status = FirebaseRemoteConfig.class.getDeclaredField("lastFetchStatus");
        status.setAccessible(true);
        // Forcing the no-fetch-yet status lets the last assertion show that launching with the
        // restart extra leaves it unchanged, even after queued main-looper work runs.
        status.setInt(FirebaseRemoteConfig.getInstance(), FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET);
        Robolectric.buildActivity(StartAcitivity.class, restart).setup();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("It needs to restart"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET,
                FirebaseRemoteConfig.getInstance().getInfo().getLastFetchStatus());
    }
}
