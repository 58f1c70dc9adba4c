// Stand-in for IronSource (com.ironsource.mediationsdk.IronSource): no ad network is reachable, so
// an interstitial is never ready and loading or showing one fails through the interstitial
// listener.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

public final class IronSource {
    private static InterstitialListener interstitialListener;

    public enum AD_UNIT {
        INTERSTITIAL,
        BANNER
    }

    /**
     * Ignores all of its arguments; IronSource starts its SDK here.
     */
    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static boolean isInterstitialReady() {
        return false;
    }

    /**
     * The listener hears, on the main thread, that the load failed.
     */
    public static void loadInterstitial() {
        final InterstitialListener listener = interstitialListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onInterstitialAdLoadFailed(new IronSourceError());
                }
            });
        }
    }

    /**
     * There is no ad, so the listener hears that showing failed.
     */
    public static void showInterstitial() {
        if (interstitialListener != null) {
            // Reported at once on the calling thread, unlike the posted load failure, so the
            // listener runs before showInterstitial returns.
            interstitialListener.onInterstitialAdShowFailed(new IronSourceError());
        }
    }
}
