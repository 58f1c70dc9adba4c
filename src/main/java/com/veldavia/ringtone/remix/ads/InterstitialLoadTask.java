/*
 * Runs when AdManager posts it to show an interstitial. It pauses the player, starts the check
 * timer and then chooses which ad network shows the ad.
 */
package com.veldavia.ringtone.remix.ads;

import com.ironsource.mediationsdk.IronSource;

import com.veldavia.ringtone.remix.AppUtils;
import com.veldavia.ringtone.remix.RingtonePlayer;
import com.veldavia.ringtone.remix.prefs.AppPrefs;

class InterstitialLoadTask implements Runnable {
    final AdManager adManager;

    InterstitialLoadTask(AdManager adManager) {
        this.adManager = adManager;
    }

    @Override
    public void run() {
        try {
            // Pause on-going player
            RingtonePlayer.getInstance().pause();
            // With the defaults the timer runs 3000 ms and ticks every 500 ms. It cancels itself
            // on a tick once adShown is true; otherwise it reports a dismissal when it ends.
            adManager.new CheckInterTimer(adManager.checkTimeoutMillis, adManager.checkIntervalMillis).start();
            final AppPrefs settings = AppPrefs.getInstance();
            // IronSource comes first when it is supported and ready. Otherwise random style tries
            // the Google ad with its own fallback, and the last branch shows IronSource only if it
            // is ready, doing nothing when it is not.
            if (settings.isSupportIronsrc() && IronSource.isInterstitialReady()) {
                IronSource.showInterstitial();
            } else if (settings.isRandomStyle()) {
                adManager.showInterstitialOrFallback(); // Show ad
            } else if (IronSource.isInterstitialReady()) {
                IronSource.showInterstitial();
            }
        } catch (Exception e) {
            AppUtils.logException(e, "error: ");
        }
    }

}
