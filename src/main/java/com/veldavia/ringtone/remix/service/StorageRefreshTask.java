/*
 * Periodic tick for OriginStorageManager. It ends the chain once the manager's thread is gone or
 * it is stopped. Otherwise it requests when the manager is idle and not paused, then queues the
 * next tick.
 */
package com.veldavia.ringtone.remix.service;

import com.veldavia.ringtone.remix.AppUtils;

class StorageRefreshTask implements Runnable {
	StorageRefreshTask(OriginStorageManager storageManager) {
		this.storageManager = storageManager;
	}
	final OriginStorageManager storageManager;
	public void run() {
		try {
			if (storageManager.thread == null || storageManager.stopped)
				return;
			if (!storageManager.requesting && !storageManager.paused)
				storageManager.requestStorage();
			storageManager.scheduleRequest();
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

}
