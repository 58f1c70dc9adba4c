/*
 * Shows a toast from a string resource through the activity's application context. As a Runnable
 * it can be posted to a handler, and any failure is logged instead of thrown.
 */
package com.veldavia.ringtone.remix;

import android.widget.Toast;

class ShowToastTask implements Runnable {
    final MainActivity activity;

    final int messageResId;
    final int duration;

    ShowToastTask(final MainActivity activity, int messageResId, int duration) {
        this.activity = activity;
        this.messageResId = messageResId;
        this.duration = duration;
    }

    @Override
    public void run() {
        try {
            Toast.makeText(activity.getApplicationContext(),
                    messageResId, duration)
                    .show();
        } catch (Exception e) {
            AppUtils.logException(e, ShowToastTask.class.getSimpleName() + ".showToast() had an error");
        }
    }
}
