/*
 * A base fragment that has each subclass inflate its own root view and set it up, then handles the
 * banner ad area around that view. On each resume the ad area is hidden and the network is
 * checked. When online, the ad area is shown again, and when the ad-style preference allows, a
 * banner request is sent; the banner layout is shown once the ad loads. The banner is paused with
 * the fragment and destroyed with its view, and the shared ringtone player is paused as well. The
 * static factory picks the subclass for a tab and stores the tab as an enum ordinal argument.
 */
package com.veldavia.ringtone.remix.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.veldavia.ringtone.remix.AppUtils;
import com.veldavia.ringtone.remix.BaseActivity;
import com.veldavia.ringtone.remix.MainApplication;
import com.veldavia.ringtone.remix.NetworkUtil;
import com.veldavia.ringtone.remix.R;
import com.veldavia.ringtone.remix.RingtonePlayer;
import com.veldavia.ringtone.remix.ads.AdManager;
import com.veldavia.ringtone.remix.prefs.AppPrefs;

public abstract class AdsBaseFragment extends Fragment {

    /**
     * Argument key holding the RingtoneSource ordinal; subclasses read it back in onCreate.
     */
    protected static final String TAB_POSITION = "tab_position";

    protected AdView mAdView = null;
    protected View mLayoutAdmob = null;
    protected ViewGroup mLayoutContain;
    protected View mLayoutAdd = null;

    protected String tabName = "";


    /**
     * Set once the ad listener is attached, so later resumes do not attach another; it is cleared
     * when the view or fragment is destroyed, so a new view attaches its own.
     */
    protected boolean isAddAdmob = false;

    protected boolean isInitAdmob = false;
    /**
     * Hides the container, finds the banner inside the ad layout, attaches the listener once, and
     * then requests a new ad on every call.
     */
    private void initAdViewAdmob() {
        if (mLayoutContain != null) {
            mLayoutContain.setVisibility(View.GONE);
        }
        if (mLayoutAdmob != null) {
            mAdView = mLayoutAdmob.findViewById(R.id.ad_detail);
            if (!isAddAdmob){
                isAddAdmob = true;
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                    }
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // Both the outer ad area and the ad layout become visible only when an ad
                        // loads; a failed load leaves them as they were.
                        mLayoutAdd.setVisibility(View.VISIBLE);
                        mLayoutAdmob.setVisibility(View.VISIBLE);
                    }
                });
            }

            mAdView.loadAd(AdManager.createAdRequestWithRating());
        }
    }

    /**
     * Must run before initAdsRequest, because that method returns early while mLayoutAdd is null;
     * onCreateView runs it before the first onResume.
     */
    private void initAds(View view) {
        mLayoutAdd = view.findViewById(R.id.layout_add);
        mLayoutAdmob = view.findViewById(R.id.layout_gms_ads);
        mLayoutContain = view.findViewById(R.id.adViewContainer);

    }

    /**
     * LISTRINGTONE and FAVORITE both get a ListRingtoneFragment and differ only in the stored
     * ordinal; for FAVORITE, the ordinal is mapped back to the enum in
     * ListRingtoneFragment.onCreate through values()[position].
     */
    public static Fragment newInstance(AppUtils.RingtoneSource position) {
        Bundle bundle = new Bundle();
        AdsBaseFragment fragment = null;
        switch (position) {
            case LISTRINGTONE:
            case FAVORITE:
                fragment = new ListRingtoneFragment();
                bundle.putInt(TAB_POSITION, position.ordinal());
                fragment.setArguments(bundle);
                break;
            case MOREAPP:
                fragment = new MoreAppFragment();
                bundle.putInt(TAB_POSITION, position.ordinal());
                fragment.setArguments(bundle);
                break;
        }

        fragment.tabName = position.name();
        return fragment;
    }

    protected BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    /**
     * Falls back to the application context while the fragment is detached and super.getContext()
     * returns null, so calls made after detach, such as unregistering in onDestroy, still get a
     * context.
     */
    @Override
    public Context getContext() {
        Context context = super.getContext();
        if (context == null) {
            context = MainApplication.getInstance().getApplicationContext();
        }
        return context;
    }

    protected abstract View getRootView(LayoutInflater inflater, ViewGroup container);

    /**
     * The ad area is hidden first and shown again only when online. The banner itself is requested
     * only when isRandomStyle() returns true; with the "random" style that value flips on each
     * call, so banners load on alternate resumes.
     */
    protected void initAdsRequest() {
        if (mLayoutAdd != null) {
            mLayoutAdd.setVisibility(View.GONE);
            if (NetworkUtil.isOnline(getActivity())) {
                if (AppPrefs.getInstance().isRandomStyle()){
                    isInitAdmob = true;
                    initAdViewAdmob();
                }
                mLayoutAdd.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any exception from the ad setup or the subclass setup is logged, and the partly set-up
        // root view is still returned.
        View rootView = getRootView(inflater, container);


        try {
            initAds(rootView);
            processCreateView(rootView);
        } catch (Exception e) {
            AppUtils.logException(e, "Error: ");
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The flag is reset here as well, so a later view gets a fresh listener.
        isAddAdmob = false;
        if (mAdView != null) {
            mAdView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        isAddAdmob = false;
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
        // The shared player is paused after the fragment's own pause, so playback stops when this
        // tab leaves the foreground.
        RingtonePlayer.getInstance().pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        initAdsRequest();
    }

    protected abstract void processCreateView(View rootView);

    @Override
    public String toString() {
        // Prints -1 when the tab argument is missing.
        return super.toString() + " position: " + getArguments().getInt(TAB_POSITION, -1);
    }
}
