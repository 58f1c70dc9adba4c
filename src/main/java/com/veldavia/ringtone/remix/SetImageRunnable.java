package com.veldavia.ringtone.remix;

import android.widget.ImageView;

/**
 * Set the image of an image view.
 */
class SetImageRunnable implements Runnable {

    final RingtonePlayer activity;
    final ImageView imageView;
    final int resId;

    SetImageRunnable(RingtonePlayer activity, ImageView imageView, int resId) {
        this.activity = activity;
        this.imageView = imageView;
        this.resId = resId;
    }

    /**
     * Kept as a Runnable so it can be posted to the UI thread, since views may only be changed
     * there.
     */
    @Override
    public void run() {
        imageView.setImageResource(resId);
    }

}
