/*
 * Runs one storage request right away on the manager's thread, posted by scheduleRequest before
 * any request has completed.
 */
package com.veldavia.ringtone.remix.service;

class StorageRequestTask implements Runnable {
	StorageRequestTask(OriginStorageManager storageManager) {
		this.storageManager = storageManager;
	}
	final OriginStorageManager storageManager;
	public void run() {
		storageManager.requestStorage();
	}
}
