/*
 * Links RingtonePlayer playback events to the owning BaseActivity's loading bar. An online
 * ringtone shows the bar when it plays, and the bar is hidden before play, on pause and on error.
 */
package com.veldavia.ringtone.remix;

import com.veldavia.ringtone.remix.model.Ringtone;

class BaseActivityEventListener implements RingtonePlayer.PlaybackListener {

	final BaseActivity activity;

	BaseActivityEventListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onBeforePlay(Ringtone ringtone) {
		activity.hideLoading();
	}

    @Override
    public void onPlay(Ringtone ringtone) {
        // Only online ringtones show the bar; a local one leaves it as it is.
        if (ringtone.isOnline()) {
            activity.showLoading();
        }
    }

	@Override
	public void onPause(Ringtone ringtone) {
		activity.hideLoading();
	}

	@Override
	public void onError(Ringtone ringtone) {
		activity.hideLoading();
	}

	@Override
	public void onNormal(Ringtone ringtone) {

	}

}
