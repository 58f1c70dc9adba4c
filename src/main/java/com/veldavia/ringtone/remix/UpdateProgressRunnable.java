package com.veldavia.ringtone.remix;

import android.view.View;

/**
 * In order to update the progress bar, we need a runnable.
 */
class UpdateProgressRunnable implements Runnable {

    final RingtonePlayer player;

    UpdateProgressRunnable(RingtonePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        // The max comes from getDurationTenths, so progress values must also be in tenths of a
        // second.
        // Failures are only printed.
        try {
            if (player.progressBar != null) {
                player.progressBar.setVisibility(View.VISIBLE);
                player.progressBar.setMax(player.getDurationTenths());
                player.scheduleProgressUpdate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
