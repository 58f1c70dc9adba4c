/*
 * Runs on its own thread: it clears the fetcher's cache and then loads the popular ringtone list
 * and the full ringtone list, in that order, ahead of the screens that display them.
 */
package com.veldavia.ringtone.remix;

import com.veldavia.ringtone.remix.api.HttpFetcher;
import com.veldavia.ringtone.remix.api.RingtoneRepository;

/**
 * Thread for init shared resources.
 */
class BackgroundInitThread extends Thread {
    final MainApplication application;

    BackgroundInitThread(final MainApplication application) {

        this.application = application;
    }

    @Override
    public void run() {
        HttpFetcher.clearCache();
        RingtoneRepository.getPopularRingtones();
        RingtoneRepository.getRingtones();
    }
}
