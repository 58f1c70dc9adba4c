/*
 * Opens the search screen from the main screen with custom enter and exit animations. It first
 * stops the shared ringtone player, so any preview that is playing ends before the screen changes.
 */
package com.veldavia.ringtone.remix;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Sets up the click listener for the search button that starts a new {@link SearchActivity}.
 */
class SearchButtonListener implements View.OnClickListener {
    final MainActivity activity;

    SearchButtonListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        RingtonePlayer ringtonePlayer = RingtonePlayer.getInstance();
        ringtonePlayer.stop();
        final Intent intent = new Intent(activity, SearchActivity.class);
        final Bundle bundle = ActivityOptions.makeCustomAnimation(activity, R.anim.show_search,
                R.anim.hide_search).toBundle();
        activity.startActivity(intent, bundle);
    }
}
