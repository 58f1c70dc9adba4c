/*
 * Adds a banner ad to BaseActivity. Each resume calls refreshAds, which finds the ad views if
 * needed and then, when online and the random-style preference is on, loads an ad whose
 * AdLoadListener reveals the layouts. onPause pauses the AdView, and onDestroy releases it before
 * the base class tears down.
 */
package com.veldavia.ringtone.remix;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.veldavia.ringtone.remix.ads.AdManager;
import com.veldavia.ringtone.remix.prefs.AppPrefs;

public abstract class BaseAdActivity extends BaseActivity {

	protected AdView adView = null;
	protected View gmsAdsLayout = null;
	protected View placeholderLayout = null;
	protected ViewGroup adContainer;
	/**
	 * Keeps one listener per AdView; releaseAds clears it so a new AdView gets its own listener.
	 */
	protected boolean adListenerSet = false;
	/**
	 * Records whether the last online refresh loaded an ad; it is left unchanged while offline.
	 */
	protected boolean adShown = false;

	private void loadAdView() {
		if (adContainer != null) {
			// The ad is shown through gmsAdsLayout, so this container stays hidden.
			adContainer.setVisibility(View.GONE);
		}
		if (gmsAdsLayout != null) {
			adView = gmsAdsLayout.findViewById(R.id.ad_detail);
			if (!adListenerSet) {
				adListenerSet = true;
				adView.setAdListener(new AdLoadListener(this));
			}

			adView.loadAd(AdManager.createAdRequestWithRating());
		}
	}

	public void refreshAds() {
		// Lets a subclass skip findAdViews; the views are then found on the first refresh.
		if (placeholderLayout == null)
			findAdViews();

		// Offline, the placeholder stays GONE and takes no space. Online, it becomes INVISIBLE,
		// holding its space until AdLoadListener makes it visible.
		placeholderLayout.setVisibility(View.GONE);
		if (NetworkUtil.isOnline(this)) {
			placeholderLayout.setVisibility(View.INVISIBLE);

			if (AppPrefs.getInstance().isRandomStyle()) {
				adShown = true;
				loadAdView();
			} else {
				adShown = false;
			}

		}
	}

	@Override
	public void onDestroy() {
		releaseAds();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshAds();
	}

	protected void findAdViews() {
		placeholderLayout = findViewById(R.id.layout_add);
		gmsAdsLayout = findViewById(R.id.layout_gms_ads);
		adContainer = findViewById(R.id.adViewContainer);
	}

	public void releaseAds() {
		adListenerSet = false;
		if (adView != null) {
			adView.destroy();
		}
		if (placeholderLayout != null) {
			placeholderLayout.setVisibility(View.INVISIBLE);
		}
	}

}
