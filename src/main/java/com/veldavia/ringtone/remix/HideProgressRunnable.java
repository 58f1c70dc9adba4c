/*
 * Changes a ProgressBar, so it must run on the UI thread that owns the view. Zeroing progress
 * first means the bar starts empty when shown again.
 */
package com.veldavia.ringtone.remix;

import android.view.View;
import android.widget.ProgressBar;

/**
 * Resets and hides a progress bar.
 */
class HideProgressRunnable implements Runnable {

    final RingtonePlayer player;
    final ProgressBar progressBar;

    HideProgressRunnable(RingtonePlayer player, ProgressBar progressBar) {
        this.player = player;
        this.progressBar = progressBar;
    }

    @Override
    public void run() {
        this.progressBar.setProgress(0);
        this.progressBar.setVisibility(View.GONE);
    }

}
