/*
 * Posted to the main looper by NetworkErrorTracker to show a long toast telling the user the
 * network is being checked.
 */
package com.veldavia.ringtone.remix.api;

import android.widget.Toast;

import com.veldavia.ringtone.remix.MainApplication;
import com.veldavia.ringtone.remix.R;

class NetworkCheckToast implements Runnable {
    final HttpFetcher.NetworkErrorTracker tracker;

    NetworkCheckToast(HttpFetcher.NetworkErrorTracker networkErrorTracker) {
        this.tracker = networkErrorTracker;
    }

    @Override
    public void run() {
        Toast.makeText(MainApplication.getInstance().getApplicationContext(), R.string.msg_toast_checking_network, Toast.LENGTH_LONG).show();
    }
}
