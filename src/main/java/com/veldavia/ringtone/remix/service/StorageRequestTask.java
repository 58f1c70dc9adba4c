package com.veldavia.ringtone.remix.service;

/**
 * One-off request that scheduleRequest posts while no request has finished yet.
 */
class StorageRequestTask implements Runnable {
	StorageRequestTask(OriginStorageManager storageManager) {
		m = storageManager;
	}
	final OriginStorageManager m;
	public void run() {
		m.requestStorage();
	}
}
