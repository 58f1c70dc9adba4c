// Stand-in for AdMob's InterstitialAd (com.google.android.gms.ads, named h by the callers): no
// ad ever loads, so it is never loaded and a request ends in onAdFailedToLoad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class h {
    private AdListener adListener;
    private boolean loading;

    public h(Context context) {
    }

    /**
     * setAdUnitId: no ad is ever asked for, so the id is not kept.
     */
    public void a(String adUnitId) {
    }

    /**
     * setAdListener.
     */
    public void a(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * loadAd: loading until the listener hears, on the main thread, that there is no ad.
     */
    public void a(d_2 request) {
        loading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdView.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /**
     * isLoaded.
     */
    public boolean b() {
        return false;
    }

    /**
     * isLoading.
     */
    public boolean c() {
        return loading;
    }

    /**
     * show: there is never a loaded ad, so nothing is shown.
     */
    public void d() {
    }
}
