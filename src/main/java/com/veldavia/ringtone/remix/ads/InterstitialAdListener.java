/*
 * Links the Google interstitial's callbacks to AdManager. Closing an ad reports the dismissal and
 * asks for the next ad, while opening one starts the wait before another interstitial may be
 * shown.
 */
package com.veldavia.ringtone.remix.ads;

class InterstitialAdListener extends com.google.android.gms.ads.AdListener {
    final AdManager adManager;

    InterstitialAdListener(AdManager adManager) {
        this.adManager = adManager;
    }

    @Override
    public void onAdClosed() {
        adManager.notifyAdDismissed();
        // Proactively reload ad for subsequent ad impressions
        adManager.reloadInterstitial();
    }

    @Override
    public void onAdOpened() {
        super.onAdOpened();
        adManager.startInterDelay();
    }
}
