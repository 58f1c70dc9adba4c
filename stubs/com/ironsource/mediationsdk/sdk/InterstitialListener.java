// Stand-in for IronSource's InterstitialListener (com.ironsource.mediationsdk.sdk), with the two
// failure events the callers handle.
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface InterstitialListener {
    void onInterstitialAdLoadFailed(IronSourceError error);

    void onInterstitialAdShowFailed(IronSourceError error);
}
