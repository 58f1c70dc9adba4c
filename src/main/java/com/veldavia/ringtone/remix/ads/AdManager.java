package com.veldavia.ringtone.remix.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.veldavia.ringtone.remix.AppUtils;
import com.veldavia.ringtone.remix.MainApplication;
import com.veldavia.ringtone.remix.NetworkUtil;
import com.veldavia.ringtone.remix.R;
import com.veldavia.ringtone.remix.prefs.AppPrefs;

/**
 * Class to manage interstitial ads.
 */
public class AdManager {

    private Context context;
    /**
     * Set by getInstance and cleared by release(false).
     */
    private static AdManager instance;
    private InterstitialAd interstitialAd;
    private Handler mainHandler;
    /**
     * Result of the last show attempt; CheckInterTimer cancels itself once it sees true.
     */
    private boolean adShown = false;
    // Suppression flag
    private boolean suppressed = false;
    // Interstitial options
    long checkTimeoutMillis = 3000L;
    /**
     * Defaults for CheckInterTimer: it runs checkTimeoutMillis and ticks every checkIntervalMillis.
     */
    long checkIntervalMillis = 500L;
    // State listener
    private InterstitialListener validationListener = null;

    /**
     * Construct the instance.
     */
    private AdManager(Context context) {
        this.context = context;
        try {
            // Any exception here is swallowed and construction still completes.
            MobileAds.initialize(context, context.getString(R.string.admob_app_id));
        } catch (Exception e) {
            // do nothing
        }
        // Bound to the main looper, so posted tasks run on the UI thread whichever thread posts
        // them.
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Static factory.
     */
    public static AdManager create(Context context) {
        // Each call builds a new manager; getInstance holds the shared one.
        return new AdManager(context);
    }

    /**
     * Builds an ad request that limits the content rating to PG unless interstitials are supported.
     *
     * @return the ad request
     */
    public static AdRequest createAdRequestWithRating() {
        Bundle extras = new Bundle();
        if (!AppPrefs.getInstance().isSupportInter()) {
            extras.putString("max_ad_content_rating", "PG");
        }
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        return builder.build();
    }

    /**
     * Returns null while MainApplication has no instance; a later call retries the creation.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null && MainApplication.getInstance() != null) {
                    instance = create(MainApplication.getInstance().getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Show loaded interstitial ad.
     */
    private boolean showInterstitial() {
        if (isInterstitialLoaded()) {
            try {
                interstitialAd.show();
            } catch (Exception e) {
                // Show ad failed
                this.interstitialAd = null;
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Load interstitial ads.
     */
    private void loadInterstitial() {
        try {
            // The unit id from prefs wins; the string resource is used only when it is empty.
            String unitId = AppPrefs.getInstance().getStringOrEmpty("inter_unit_id");
            if (TextUtils.isEmpty(unitId)) {
                unitId = context.getString(R.string.admod_ad_inter_unit_id);
            }
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(unitId);
            interstitialAd.setAdListener(new InterstitialAdListener(this));
            // interstitialAd is now set, so this takes the request branch and asks for the first
            // ad at once.
            reloadInterstitial();
        } catch (Exception e){
            AppUtils.logException(e, "error: ");
        }
    }

    /**
     * Interstitial ready to show Ad ?
     */
    private boolean isInterstitialLoaded() {
        return (interstitialAd != null) && interstitialAd.isLoaded();
    }

    /**
     * Creates the interstitial ad, or requests one if it is neither loaded nor loading.
     */
    final void reloadInterstitial() {
        try {
            if (interstitialAd == null) {
                loadInterstitial();
            } else if (!isInterstitialLoaded() && !interstitialAd.isLoading()) {
                interstitialAd.loadAd(buildAdRequest());
            }
        } catch (Exception e) {
            // Any failure drops the ad so the next call rebuilds it from scratch.
            this.interstitialAd = null;
        }
    }

    /**
     * Notifies the application that the ad was dismissed.
     */
    final void notifyAdDismissed() {
        try {
            // Errors, including a missing application instance, are swallowed.
            MainApplication.getInstance().sendCloseDetailBroadcast();
        } catch (Exception e) {
            // Ignore broadcast exception
        }
    }

    /**
     * Shows the interstitial ad if loaded. Otherwise shows the ironSource interstitial if it is
     * ready, or notifies that the ad was dismissed.
     */
    final synchronized void showInterstitialOrFallback() {
        // Synchronized with showInterstitialIfReady on this instance; CheckInterTimer reads
        // adShown.
        adShown = showInterstitial();
        if (!adShown) {
            if (IronSource.isInterstitialReady()) {
                IronSource.showInterstitial();
            } else {
                notifyAdDismissed();
            }
        }
    }

    public AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("YOUR_TEST_DEVICE_ID");
        return builder.build();
    }

    /**
     * keep=true changes nothing; false clears the shared instance so getInstance builds a fresh
     * one.
     */
    protected void release(boolean keep) {
        if (!keep) {
            this.interstitialAd = null;
            this.mainHandler = null;
            this.context = null;
            AdManager.instance = null;
        }
    }

    /**
     * Start timer to next inter ad.
     */
    public void startInterDelay() {
        // Stored in seconds; 0 or less means no delay. Example: 30 blocks for 30000 ms, ticking
        // every 3000 ms.
        long timeSeconds = AppPrefs.getInstance().getLong("waitingShowNextInter", 0L);
        if (timeSeconds > 0) {
            new InterDelayTimer(timeSeconds * 1000L, timeSeconds * 100L).start();
        }
    }

    /**
     * Init Interstitial.
     */
    public void initAds() {
        // Request ads
        final String style = AppPrefs.getInstance().getStyleAds();
        // Every style except fb_validate, case-insensitive, requests an interstitial.
        if (!"fb_validate".equalsIgnoreCase(style)) {
            "admob_validate".equalsIgnoreCase(style);
            reloadInterstitial();
        }

        // The state listener is registered once per manager.
        if (validationListener == null) {
            this.validationListener = new InterstitialStateListener(this);
            IronSource.setInterstitialListener(this.validationListener);
        }

        // Skipped for admob_validate and whenever an IronSource interstitial is already ready.
        if (!"admob_validate".equalsIgnoreCase(style) && !IronSource.isInterstitialReady()) {
            IronSource.loadInterstitial();
        }
    }

    /**
     * Releases the ad resources.
     */
    public void destroy() {
        release(false);
    }

    /**
     * Starts showing an interstitial ad when:
     * <>1. It is not suppressed.
     * <>2. This device supports interstitial ads.
     * <>3. Network online.
     * Otherwise notifies that the ad was dismissed.
     */
    public synchronized boolean showInterstitialIfReady() {
        // All three must hold; this check shows no alert. true only means a load task was posted,
        // not that an ad appeared.
        if (!suppressed && AppPrefs.getInstance().isSupportInter() && NetworkUtil.isOnline(context)) {
            // Create runnable to load ad
            mainHandler.post(new InterstitialLoadTask(this));
            return true;
        } else {
            notifyAdDismissed();
            return false;
        }
    }

    /**
     * Count down timer that notifies the ad was dismissed when it finishes; it stops
     * once an ad has been shown.
     */
    class CheckInterTimer extends CountDownTimer {

        /**
         * onFinish notifies dismissal unless a tick saw adShown and cancelled first.
         */
        public CheckInterTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            AppUtils.logMessage("CheckInterAdTimer.onTick()");
            if (adShown) cancel();
        }

        @Override
        public void onFinish() {
            notifyAdDismissed();
        }
    }

    /**
     * Block showing interstitial ads for a certain time.
     */
    private class InterDelayTimer extends CountDownTimer {

        public InterDelayTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Suppression starts when the timer is built, before start(), and ends only in
            // onFinish.
            suppressed = true;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Do nothing
        }

        @Override
        public void onFinish() {
            suppressed = false;
        }

    }
}
