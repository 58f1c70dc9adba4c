/*
 * Calls AppUtils.updateDelayConfig while holding the class lock and silently drops any exception
 * it throws.
 */
package com.veldavia.ringtone.remix.analytics;

import com.veldavia.ringtone.remix.AppUtils;

public class LogFlusher {
	
	public static void flushLogs() {
				try {
					synchronized (LogFlusher.class) {
						AppUtils.updateDelayConfig();
					}
				} catch (Exception e1) {
					
				}
				
	}
}
