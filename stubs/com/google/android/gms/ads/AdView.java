// Stand-in for AdMob's AdView (com.google.android.gms.ads.AdView): an empty banner view; no ad
// ever loads, so every request ends in onAdFailedToLoad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * There is no ad to fill the banner, so the listener hears of the failure on the main thread.
     */
    public void loadAd(AdRequest request) {
        final AdListener listener = adListener;
        if (listener != null) {
            // The failure arrives on a later main-looper turn and goes to the listener set when
            // loadAd was called; AdMob would fetch an ad instead.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            });
        }
    }

    /**
     * Nothing was loaded, so nothing is released.
     */
    public void destroy() {
    }

    /**
     * Nothing is playing.
     */
    public void pause() {
    }
}
