// Stand-in for AdMob's InterstitialAd (com.google.android.gms.ads): no ad ever loads, so it is
// never loaded and a request ends in onAdFailedToLoad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private AdListener adListener;
    private boolean loading;

    public InterstitialAd(Context context) {
    }

    /**
     * No ad is ever asked for, so the id is not kept.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Loading until the listener hears, on the main thread, that there is no ad.
     */
    public void loadAd(AdRequest request) {
        loading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        // Always false here; AdMob returns true once an ad has loaded.
        return false;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * There is never a loaded ad, so nothing is shown.
     */
    public void show() {
    }
}
