/*
 * Runnable that delivers one playback event about a ringtone to each listener in the player's
 * listeners map, calling the callback that matches the event.
 */
package com.veldavia.ringtone.remix;

import com.veldavia.ringtone.remix.model.Ringtone;

class ListenerNotifyTask implements Runnable{

	final RingtonePlayer player;
	final RingtonePlayer.PlayState event;
	final Ringtone ringtone;

	ListenerNotifyTask(RingtonePlayer player, RingtonePlayer.PlayState event, Ringtone ringtone) {
		this.player = player;
		this.event = event;
		this.ringtone = ringtone;

	}

	@Override
	public void run() {

		// An exception from a listener is printed and skips all listeners after it.
		try {
			for(RingtonePlayer.PlaybackListener listener : player.listeners.values()) {
				// Only the callback matching event runs; an event outside these five calls none.
				if(event== RingtonePlayer.PlayState.BEFORE_PLAY) listener.onBeforePlay(ringtone);
				if(event== RingtonePlayer.PlayState.PLAY) listener.onPlay(ringtone);
				if(event== RingtonePlayer.PlayState.PAUSE) listener.onPause(ringtone);
				if(event== RingtonePlayer.PlayState.NORMAL) listener.onNormal(ringtone);
				if(event== RingtonePlayer.PlayState.ERROR) listener.onError(ringtone);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
