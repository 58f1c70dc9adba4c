package com.veldavia.ringtone.remix.ads;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

class InterstitialStateListener implements InterstitialListener {

    final AdManager adManager;

    InterstitialStateListener(AdManager adManager) {
        this.adManager = adManager;
    }

    @Override
    public void onInterstitialAdLoadFailed(IronSourceError error) {

    }

    /**
     * Only a failed show acts and notifies dismissal; a failed load is ignored.
     */
    @Override
    public void onInterstitialAdShowFailed(IronSourceError error) {
        adManager.notifyAdDismissed();
    }
}
