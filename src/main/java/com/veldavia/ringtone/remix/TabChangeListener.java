package com.veldavia.ringtone.remix;

import android.support.design.widget.TabLayout;

import com.veldavia.ringtone.remix.model.ModelChangeTab;

class TabChangeListener implements TabLayout.OnTabSelectedListener {
    final MainActivity activity;

    TabChangeListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Do nothing here.
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Do nothing here.
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Only a selected tab acts, posting a ModelChangeTab named "changtab"; the others ignore the tab.
        de.greenrobot.event.EventBus.getDefault().post(new ModelChangeTab("changtab"));
    }

}
