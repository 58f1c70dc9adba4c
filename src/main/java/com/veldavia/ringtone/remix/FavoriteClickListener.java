/*
 * Play/pause toggle for the ringtone a DetailActivity shows. A click starts that ringtone through
 * the activity's controller when it is not the current one, and otherwise toggles its playback.
 */
package com.veldavia.ringtone.remix;

import android.view.View;
import android.widget.ImageView;

class FavoriteClickListener implements View.OnClickListener {

	final DetailActivity activity;

	FavoriteClickListener(DetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		if (activity.ringtone == null) {
			return;
		}
		// The ringtone's string id is read as a number to compare with the controller's current
		// id.
		int id = Integer.valueOf(activity.ringtone.id());
		try {
		    if (activity.controller.getRingtoneId() != id) {
		    	// the song is not playing		    	
		    	activity.controller.play(activity.ringtone, activity, activity.progressBar2, (ImageView) view);
  	          	if (activity.ringtone.isOnline()) {
  	          		activity.showLoading();
  	          	}
		    } else {
		    	activity.controller.togglePlayPause();
		    }
		} catch (Exception e) {
			AppUtils.logException(e,"Ringtones", "error item click at ringtone:" + id);
		}
	}

}
