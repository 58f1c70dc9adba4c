// Stand-in for IronSource's InterstitialListener (com.ironsource.mediationsdk.sdk, named
// b.c.c.f.m by the callers), with the two failure events the callers handle.
package b.c.c.f;

import b.c.c.d.b_2;

public interface m {
    /**
     * onInterstitialAdLoadFailed.
     */
    void a(b_2 error);

    /**
     * onInterstitialAdShowFailed.
     */
    void b(b_2 error);
}
