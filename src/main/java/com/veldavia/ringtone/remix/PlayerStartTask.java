/*
 * Runnable that starts the media player of RingtonePlayer.getInstance(), not of host, then
 * refreshes host's UI.
 */
package com.veldavia.ringtone.remix;

class PlayerStartTask implements Runnable {

	
	final RingtonePlayer host;

	PlayerStartTask(RingtonePlayer host) {
		this.host = host;
	}

	@Override
	public void run() {    
		RingtonePlayer.getInstance().mediaPlayer.start();
		host.refreshUi();
	}
}
