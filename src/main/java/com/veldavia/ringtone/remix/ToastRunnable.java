/*
 * Holds a string resource id and a Toast duration and, when run, shows that toast through the
 * DetailActivity's application context; Toast needs a thread with a Looper, such as the main
 * thread.
 */
package com.veldavia.ringtone.remix;

import android.widget.Toast;

class ToastRunnable implements Runnable {

    final DetailActivity activity;
    final int messageId;
    final int duration;

    ToastRunnable(DetailActivity activity, int messageId, int duration) {
        this.activity = activity;
        this.messageId = messageId;
        this.duration = duration;
    }

    @Override
    public void run() {
        Toast.makeText(activity.getApplicationContext(), messageId, duration).show();
    }

}
