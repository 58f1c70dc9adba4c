/*
 * Applies a parsed remote config to the application, then broadcasts a list update so receivers
 * see the refreshed data; RemoteConfigCallback starts it on a new thread.
 */
package com.veldavia.ringtone.remix;

import com.veldavia.ringtone.remix.model.CommonInfo;

class ApplyConfigRunnable implements Runnable {
    final RemoteConfigCallback owner;
    final MainApplication application;
    final CommonInfo info;

    ApplyConfigRunnable(RemoteConfigCallback owner, MainApplication application, CommonInfo info) {
        this.owner = owner;
        this.application = application;
        this.info = info;
    }

    @Override
    public void run() {
        MainApplication.refreshData(application, info);
        application.sendUpdateListBroadcast();
    }
}
