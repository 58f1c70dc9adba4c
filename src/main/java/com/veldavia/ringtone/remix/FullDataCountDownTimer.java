/*
 * Waits out a countdown and then enables full data. When it finishes, it sets the "getfulldata"
 * preference, points the API config at the stored domain and broadcasts a list update. The ticks
 * do nothing, so only the length of the countdown matters.
 */
package com.veldavia.ringtone.remix;

import android.os.CountDownTimer;

import com.veldavia.ringtone.remix.api.ApiConfig;
import com.veldavia.ringtone.remix.prefs.AppPrefs;

/**
 * Countdown timer to enable get fulldata.
 */
class FullDataCountDownTimer extends CountDownTimer {
    final MainApplication.SettingsLoadTask callbackHolder;
    final AppPrefs settings;
    final MainApplication application;

    FullDataCountDownTimer(MainApplication.SettingsLoadTask callbackHolder, long millisInFuture, long countDownInterval, final AppPrefs settings, MainApplication application) {
        super(millisInFuture, countDownInterval);
        this.callbackHolder = callbackHolder;
        this.settings = settings;
        this.application = application;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Do nothing
    }

    @Override
    public void onFinish() {
        this.settings.put("getfulldata", (Object) Boolean.TRUE);
        // The flag is written before the server switch and the broadcast, so anything that reloads
        // the list afterwards already sees full data enabled.
        ApiConfig.getInstance().setServer(this.settings.getDomain());
        application.sendUpdateListBroadcast();
    }

}
