package com.veldavia.ringtone.remix;

import com.veldavia.ringtone.remix.api.ApiConfig;

class UrlPlaybackRunnable implements Runnable {
    final RingtonePlayer.PrepareSourceTask task;
    final RingtonePlayer player;

    UrlPlaybackRunnable(RingtonePlayer.PrepareSourceTask task, RingtonePlayer player) {
        this.task = task;
        this.player = player;
    }

    /**
     * Runs on the worker thread. The source is the storage host chosen in PrepareSourceTask plus
     * the ringtone URL. A failure resets the player's state and sends ERROR to the listeners.
     */
    @Override
    public void run() {
        try {
            player.mediaPlayer.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            player.mediaPlayer.setDataSource(ApiConfig.defaultStorageSetting + player.ringtone.getUrl());
            player.mediaPlayer.prepareAsync();
        } catch (Exception e2) {
            e2.printStackTrace();
            player.reportError(ApiConfig.defaultStorageSetting, e2);
        }
    }
}
