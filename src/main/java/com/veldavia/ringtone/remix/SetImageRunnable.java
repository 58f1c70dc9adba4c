/*
 * Wraps one setImageResource call so it can be posted to the UI thread. The view, player and
 * resource id are all fixed at construction.
 */
package com.veldavia.ringtone.remix;

import android.widget.ImageView;

/**
 * Set the image of an image view.
 */
class SetImageRunnable implements Runnable {

    final RingtonePlayer player;
    final ImageView imageView;
    final int resId;

    SetImageRunnable(RingtonePlayer player, ImageView imageView, int resId) {
        this.player = player;
        this.imageView = imageView;
        this.resId = resId;
    }

    @Override
    public void run() {
        imageView.setImageResource(resId);
    }

}
