/*
 * Runs when prepareAsync finishes for the ringtone that RingtonePlayer.PlayRunnable set up. It
 * cancels the ten-second timeout so onFinish cannot report an error or retry. It starts playback
 * only while the cycle is still busy and the pre-Lollipop offline fallback has not already
 * reported an error.
 */
package com.veldavia.ringtone.remix;

import android.app.Activity;
import android.media.MediaPlayer;

import com.veldavia.ringtone.remix.model.Ringtone;

class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    final RingtonePlayer.PlayRunnable playTask;
    final RingtonePlayer player;
    final Activity activity;
    final Ringtone ringtone;

    PlayerPreparedListener(RingtonePlayer.PlayRunnable playTask, RingtonePlayer player, Activity activity, Ringtone ringtone) {
        this.playTask = playTask;
        this.player = player;
        this.activity = activity;
        this.ringtone = ringtone;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        RingtonePlayer.PlayerCountDownTimer.cancelTimer();
        if (player.busy && !playTask.tryFallback(activity, player, ringtone)) {
            player.startPlayer();
        }
    }
}
