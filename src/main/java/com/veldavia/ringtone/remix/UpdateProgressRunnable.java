package com.veldavia.ringtone.remix;

import android.view.View;

/**
 * In order to update the progress bar, we need a runnable.
 */
class UpdateProgressRunnable implements Runnable {

    final RingtonePlayer activity;

    UpdateProgressRunnable(RingtonePlayer activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The max comes from getDurationSeconds, so progress values must also be in seconds.
        // Failures are only printed.
        try {
            if (activity.progressBar != null) {
                activity.progressBar.setVisibility(View.VISIBLE);
                activity.progressBar.setMax(activity.getDurationSeconds());
                activity.scheduleProgressUpdate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
