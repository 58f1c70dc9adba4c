// Stand-in for IronSource (com.ironsource.mediationsdk.IronSource, named b.c.c.x by the callers):
// no ad network is reachable, so an interstitial is never ready and loading or showing one fails
// through the interstitial listener.
package b.c.c;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import b.c.c.d.b_2;
import b.c.c.f.m;

public final class x {
    private static m interstitialListener;

    /**
     * AD_UNIT.
     */
    public enum a_2 {
        INTERSTITIAL,
        BANNER
    }

    /**
     * init.
     */
    public static void a(Activity activity, String appKey, a_2... adUnits) {
    }

    /**
     * onPause.
     */
    public static void a(Activity activity) {
    }

    /**
     * onResume.
     */
    public static void b(Activity activity) {
    }

    /**
     * setInterstitialListener.
     */
    public static void a(m listener) {
        interstitialListener = listener;
    }

    /**
     * isInterstitialReady.
     */
    public static boolean a() {
        return false;
    }

    /**
     * loadInterstitial: the listener hears, on the main thread, that the load failed.
     */
    public static void b() {
        final m listener = interstitialListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.a(new b_2());
                }
            });
        }
    }

    /**
     * showInterstitial: there is no ad, so the listener hears that showing failed.
     */
    public static void c() {
        if (interstitialListener != null) {
            interstitialListener.b(new b_2());
        }
    }
}
