/*
 * Stops the shared media player and then resets it, as a Runnable that can be posted. Any
 * exception from either call is logged, not thrown.
 */
package com.veldavia.ringtone.remix;

/**
 * Stops and resets the player's MediaPlayer.
 */
class MediaStopTask implements Runnable {
    final RingtonePlayer player;

    MediaStopTask(RingtonePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        try {
            player.mediaPlayer.stop();
            player.mediaPlayer.reset();
        } catch (Exception e) {
            AppUtils.logException(e);
        }

    }
}
