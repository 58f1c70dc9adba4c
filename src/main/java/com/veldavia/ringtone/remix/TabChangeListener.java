package com.veldavia.ringtone.remix;

import android.support.design.widget.TabLayout;

import com.veldavia.ringtone.remix.model.ModelChangeTab;

class TabChangeListener implements TabLayout.b_2 {
    final MainActivity activity;

    TabChangeListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(TabLayout.e_2 tab) {
        // Do nothing here.
    }

    @Override
    public void b(TabLayout.e_2 tab) {
        // Do nothing here.
    }

    @Override
    public void c(TabLayout.e_2 tab) {
        // Only c acts, passing a ModelChangeTab named "changtab"; a and b ignore the tab.
        c.a.a.f_2.a().a(new ModelChangeTab("changtab"));
    }

}
