/*
 * Handles the action buttons of a DetailActivity, with the RingtoneCategory taken from the clicked
 * view's tag and RINGTONE used when it has none. Favorite toggles at once and shows a status. The
 * other actions need a network for online ringtones, pause playback, and then run at once or wait
 * in DetailActivity.pendingAction while the permission screen is shown.
 */
package com.veldavia.ringtone.remix;

import android.view.View;

import com.veldavia.ringtone.remix.category.RingtoneCategory;

class SetRingtoneClickListener implements View.OnClickListener {

	final DetailActivity activity;

	SetRingtoneClickListener(DetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		RingtoneCategory action = (RingtoneCategory) view.getTag();
		if (action == null) {
			action = RingtoneCategory.RINGTONE;
		}

		if (activity.ringtone == null) {
			// With no ringtone loaded, only an error event naming the action's folder is reported.
			activity.getMainApp().reportEventDetail("SetRingtoneError", "set_" + action.getFolderName().toLowerCase(), "error_ring_null", "1");
			return;
		}

		if (action == RingtoneCategory.FAVORITE) {
			// Shows the category's success message when toggleFavorite returns true, and its error
			// message otherwise.
			activity.showStatus((activity.toggleFavorite()) ? action.getSuccessMessage() : action.getErrorMessage());
			return;
		} else if (activity.ringtone.isOnline()) {
			if (!NetworkUtil.isOnline(activity.getApplicationContext())) {
				activity.showStatus(R.string.msg_toast_connect_network);
				return;
			}
		}
		if (RingtonePlayer.getInstance().isPlaying()) {
			RingtonePlayer.getInstance().pause();
		}

		// Set before the check, so the action is already recorded if the permission screen opens.
		activity.awaitingPermission = true;
		DetailActivity.pendingAction = action;
		// download does not wait for the permission dialog
		if (DetailActivity.pendingAction == RingtoneCategory.DOWNLOAD || !activity.showWriteSettingsDialogIfNeeded()) {
			DetailActivity.pendingAction = null;
			activity.startAction(action);
		}

	}

}
