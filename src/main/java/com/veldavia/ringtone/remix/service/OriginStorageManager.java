/*
 * Refreshes storage and language settings from the server on its own background HandlerThread, as
 * a singleton. restart resets the state, clears the stop flags and schedules work. A
 * StorageRefreshTask is posted every storageInterval seconds, and before the first request
 * finishes an immediate StorageRequestTask is posted too. Each successful result updates
 * ApiConfig. When the manager is stopped and idle, releaseThread quits the thread and clears the
 * singleton, so a later getInstance builds a fresh one.
 */
package com.veldavia.ringtone.remix.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.veldavia.ringtone.remix.AppUtils;
import com.veldavia.ringtone.remix.api.ApiConfig;
import com.veldavia.ringtone.remix.api.RingtoneRepository;
import com.veldavia.ringtone.remix.prefs.AppPrefs;
import com.veldavia.ringtone.remix.model.OriginStorage;

public class OriginStorageManager {

    private static OriginStorageManager instance;
    public static OriginStorageManager getInstance() {

        if (instance == null) {
            synchronized (OriginStorageManager.class) {
                instance = new OriginStorageManager();

            }
        }
        return instance;
    }

    /**
     * 0 until a request has completed, then 1. While it is 0, scheduleRequest also posts an
     * immediate request.
     */
    private int requestState = 0;
    private Handler handler;


    boolean requesting = false;
    boolean paused = true;
    boolean stopped = true;
    HandlerThread thread;
    final private Handler getHandler() {
        if (handler == null)
            handler = new Handler(thread.getLooper());
        return handler;
    }

    private OriginStorageManager() {
        requestState = 0;
        thread = new HandlerThread("GetOriginStorageManager", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
    }
    // queues the next periodic refresh; requests right away if no request has finished yet
    final void scheduleRequest() {
        // The pref is in seconds; the default 60 gives a 60,000 ms delay.
        final long interval = AppPrefs.getInstance().getInt("storageInterval", 60) * 1000L;
        getHandler().postDelayed(new StorageRefreshTask(this), interval);
        if (requestState ==  0) {
            getHandler().post(new StorageRequestTask(this));
        }
    }

    private void releaseThread() {
        if (stopped && !requesting) {
            if (thread!=null) {
                thread.quit();
                handler = null;
                thread = null;
            }
            instance = null;
        }
    }

    public void shutdown() {
        stopped = true;
        pause();
        releaseThread();
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        requesting = false;
        stopped = false;
    }

    public void restart() {
        // Resetting the state before scheduling makes scheduleRequest post an immediate request.
        // resume clears stopped so the refresh task keeps running.
        requestState = 0;
        resume();
        scheduleRequest();
    }

    public void requestStorage() {
        try {
            requesting = true;
            OriginStorage ori = RingtoneRepository.getOriginStorage();
            if (ori != null) {
                ApiConfig config = ApiConfig.getInstance();
                if (!TextUtils.isEmpty(ori.getFolderSupport())) config.setStorageFilter(ori.getFolderSupport());
                if (!TextUtils.isEmpty(ori.getStorageNCVN())) config.setAltStorage(ori.getStorageNCVN());
                if (!TextUtils.isEmpty(ori.getStorageOrigin())) config.setOriginStorage(ori.getStorageOrigin());
                if (config.getLangCountry().toLowerCase().contains("ot") &&
                        !ori.getLang().toLowerCase().contains("ot") && ori.getLang().length()>3) {
                    config.setLangCountry(ori.getLang());
                    AppPrefs.getInstance().put("setting_country", ori.getLang().substring(3));
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e,"RequestOriginStorage failed");
        }
        // Reached even after a failed request, so the state becomes 1 and the thread can still be
        // released.
        requesting = false;
        requestState = 1;
        releaseThread();
    }
}
