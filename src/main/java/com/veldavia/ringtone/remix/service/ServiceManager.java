/*
 * Receives broadcasts and starts notification delivery. Below Android M it starts
 * NotificationService on boot or quick-boot actions only; on M and later it schedules the
 * notification job, with 300, for any action received.
 */
package com.veldavia.ringtone.remix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.veldavia.ringtone.remix.AppUtils;

public class ServiceManager extends BroadcastReceiver {
	private Context context;

    private final String bootActions = "android.intent.action.BOOT_COMPLETED android.intent.action.QUICKBOOT_POWERON".toLowerCase();

	@Override
	public void onReceive(Context context, Intent intent) {
        this.context = context;

		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				String action = intent.getAction().toLowerCase();
				// The lowercased action is looked up by substring in the space-joined list of the
				// two boot actions.
				if (bootActions.contains(action)) {
					this.context.startService(new Intent(this.context, NotificationService.class));
				}

			} else {
				AppUtils.scheduleNotificationJob(context, 300);
			}
		}catch (Exception ex) {
			AppUtils.logException(ex,"ServiceManager.onReceive()");
		}
	}
}
