/*
 * Runnable that pauses the host's media player and clears its playing flag, but only while
 * isPlaying reports true.
 */
package com.veldavia.ringtone.remix;

class PausePlayerTask implements Runnable {

	final RingtonePlayer host;

	PausePlayerTask(RingtonePlayer host) {
		this.host = host;
	}

	@Override
	public void run() {
		
		if(host.isPlaying()){
			host.playing = false;
			host.mediaPlayer.pause();
		}
	}
}
