/*
 * Runnable that restarts the host's media player, sets playing, then calls notifyPlaying and
 * refreshUi in that order.
 */
package com.veldavia.ringtone.remix;

class ResumePlayerTask implements Runnable {

	final RingtonePlayer host;

	ResumePlayerTask(RingtonePlayer host) {
		this.host = host;
	}

	@Override
	public void run() {
		host.mediaPlayer.start();
		host.playing = true;
		host.notifyPlaying();
		host.refreshUi();
	}
}
