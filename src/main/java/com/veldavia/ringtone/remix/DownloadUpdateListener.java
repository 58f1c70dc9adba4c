/*
 * Refreshes the search screen's ringtone list when an event named "updateDownload" arrives; events
 * with any other name are ignored.
 */
package com.veldavia.ringtone.remix;

import com.veldavia.ringtone.remix.event.Event;
import com.veldavia.ringtone.remix.event.EventListener;
import com.veldavia.ringtone.remix.model.Ringtone;

class DownloadUpdateListener implements EventListener<Ringtone> {
    final SearchActivity activity;

    DownloadUpdateListener(final SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onEvent(Event<Ringtone> ev) {
        if (ev.getName().equals("updateDownload")) {
            // The adapter can still be null, and then the refresh is skipped rather than failing.
            if (activity.ringtoneAdapter != null) {
                activity.ringtoneAdapter.ringNotifyDataSetChanged();
            }
        }
    }
}
