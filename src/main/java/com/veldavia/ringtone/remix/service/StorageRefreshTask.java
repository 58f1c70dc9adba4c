package com.veldavia.ringtone.remix.service;

import com.veldavia.ringtone.remix.AppUtils;

class StorageRefreshTask implements Runnable {
	StorageRefreshTask(OriginStorageManager storageManager) {
		m = storageManager;
	}
	final OriginStorageManager m;
	/**
	 * Ends the loop once the manager is stopped or its thread released. While a request is running
	 * or paused, it skips the request but still reschedules.
	 */
	public void run() {
		try {
			if (m.thread == null || m.stopped)
				return;
			if (!m.requesting && !m.paused)
				m.requestStorage();
			m.scheduleRequest();
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

}
