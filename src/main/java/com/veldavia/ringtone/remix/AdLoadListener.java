/*
 * Ad listener for a BaseAdActivity that makes the ad views visible once an ad has loaded. Until
 * then, refreshAds leaves the placeholder INVISIBLE so it holds space without showing.
 */
package com.veldavia.ringtone.remix;

import android.view.View;

import com.google.android.gms.ads.AdListener;

class AdLoadListener extends AdListener {

	final BaseAdActivity activity;

	AdLoadListener(BaseAdActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		super.onAdFailedToLoad(errorCode);
		if (activity.adShown) {
		}
	}

	@Override
	public void onAdLoaded() {
		// Both views were found by findAdViews before loadAdView attached this listener, so
		// neither is expected to be null here.
		activity.placeholderLayout.setVisibility(View.VISIBLE);
		activity.gmsAdsLayout.setVisibility(View.VISIBLE);
		super.onAdLoaded();
	}

}
