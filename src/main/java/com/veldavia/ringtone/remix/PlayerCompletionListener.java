/*
 * When playback completes, this stops the player first and then reports the NORMAL state, so
 * listeners receive the state only after the stop has run.
 */
package com.veldavia.ringtone.remix;

import android.media.MediaPlayer;

/**
 * Completion listener.
 */
class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
    final RingtonePlayer player;

    PlayerCompletionListener(RingtonePlayer player) {
        this.player = player;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        player.stop();
        player.notifyState(RingtonePlayer.PlayState.NORMAL);
    }
}
