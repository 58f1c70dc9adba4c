/*
 * Backs a three-page pager: getItem builds an AdsBaseFragment for the ringtone list, favorites or
 * more-apps source by position, and getPageTitle reads titles from the array given to the
 * constructor.
 */
package com.veldavia.ringtone.remix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.veldavia.ringtone.remix.AppUtils;
import com.veldavia.ringtone.remix.fragment.AdsBaseFragment;

public class TabAdapter extends FragmentStatePagerAdapter {

    private String[] listTile;

    public TabAdapter(FragmentManager fm, String[] listTile) {
        super(fm);
        this.listTile = listTile;
    }

    @Override
    public int getCount() {
        // The page count is fixed, so listTile needs at least three entries or getPageTitle throws
        // ArrayIndexOutOfBoundsException.
        return 3;
    }

    @Override
    public Fragment getItem(int position) {

        AppUtils.RingtoneSource datasource;
        if (position == 2) {
            datasource = AppUtils.RingtoneSource.MOREAPP;
        } else if (position == 0) {
            datasource = AppUtils.RingtoneSource.LISTRINGTONE;
        } else if (position == 1) {
            datasource = AppUtils.RingtoneSource.FAVORITE;
        } else {
            // Unreachable while getCount stays at 3.
            return null;
        }

        return AdsBaseFragment.newInstance(datasource);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return listTile[position];
    }
}
