/*
 * Handles a MediaPlayer error for one playback that RingtonePlayer.PlayRunnable set up. It cancels
 * the preparation timeout. If the player still counts as playing and the offline fallback did not
 * take over, it prepares the source again in the background from the other storage host.
 */
package com.veldavia.ringtone.remix;

import android.app.Activity;
import android.media.MediaPlayer;

import com.veldavia.ringtone.remix.model.Ringtone;

class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    final RingtonePlayer.PlayRunnable playTask;
    final RingtonePlayer player;
    final Activity activity;
    final Ringtone ringtone;

    PlayerErrorListener(RingtonePlayer.PlayRunnable playTask, RingtonePlayer player, Activity activity, Ringtone ringtone) {
        this.playTask = playTask;
        this.player = player;
        this.activity = activity;
        this.ringtone = ringtone;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        RingtonePlayer.PlayerCountDownTimer.cancelTimer();
        if (player.isPlaying() && !playTask.tryFallback(activity, player, ringtone)) {
            RingtonePlayer.retryPrepare();
        }
        // Returning true tells MediaPlayer the error was handled, so the completion listener is
        // not called for it.
        return true;
    }
}
