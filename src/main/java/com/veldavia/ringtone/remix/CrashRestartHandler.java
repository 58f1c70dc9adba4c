/*
 * Replaces the uncaught-exception handler: it reports the crash, starts the first screen directly,
 * schedules the same start again through an alarm, and then ends the process.
 */
package com.veldavia.ringtone.remix;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Class to handle app crash and restart action.
 */
public class CrashRestartHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashRestartHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        try {
            com.crashlytics.android.Crashlytics.logException(exception);
            Application app = MainApplication.getInstance();
            if (app != null) {
                Context context = app.getApplicationContext();
                Intent restartIntent = new Intent(context, StartAcitivity.class);
                // Starting from an application context, outside any activity, needs a new task,
                // and clearing the old task drops the crashed screens.
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                restartIntent.putExtra("restart", "true");
                app.getApplicationContext().startActivity(restartIntent);
                PendingIntent intent = PendingIntent.getActivity(
                        context, 0, restartIntent, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // The one-shot alarm fires 800 ms after the current wall-clock time, so the
                // relaunch stays scheduled outside this process after it exits.
                manager.set(AlarmManager.RTC, System.currentTimeMillis() + 800, intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Because this is in finally, it runs even when reporting or the relaunch throws, so
            // the process always ends with status 2.
            System.exit(2);
        }
    }
}
