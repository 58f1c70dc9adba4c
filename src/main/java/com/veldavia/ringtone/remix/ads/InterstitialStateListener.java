package com.veldavia.ringtone.remix.ads;

import b.c.c.f.m;

class InterstitialStateListener implements m {

    final AdManager adManager;

    InterstitialStateListener(AdManager adManager) {
        this.adManager = adManager;
    }

    @Override
    public void a(b.c.c.d.b_2 error) {

    }

    /**
     * Only b acts and notifies dismissal; a ignores its error.
     */
    @Override
    public void b(b.c.c.d.b_2 error) {
        adManager.notifyAdDismissed();
    }
}
