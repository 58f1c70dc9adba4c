/*
 * Each start command schedules the alarm again.
 */
package com.veldavia.ringtone.remix.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Below API 23, schedules the repeating AlarmNotification alarm that checks for notices. Started
 * from MainActivity and on boot by ServiceManager.
 */
public class NotificationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new AlarmNotification().scheduleAlarm(this);
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand and so schedules the alarm again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound and is used only through start commands.
        return null;
    }
}
